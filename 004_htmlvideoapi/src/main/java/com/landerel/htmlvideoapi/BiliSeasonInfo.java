package com.landerel.htmlvideoapi;

import java.util.List;

/**
 * "result" of a season reply: its episodes.
 */
class BiliSeasonInfo {
    List<BiliEpisodeInfo> episodes;
}
