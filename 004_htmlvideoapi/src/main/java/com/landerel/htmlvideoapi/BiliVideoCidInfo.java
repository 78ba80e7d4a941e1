package com.landerel.htmlvideoapi;

import java.util.List;

/**
 * Reply of the cid request: the cid (player url) and cover of a video page, and the qualities it
 * accepts.
 */
class BiliVideoCidInfo {
    String cid;
    String img;
    List<Integer> accept_quality;
}
