package com.landerel.htmlvideoapi;

/**
 * One episode of a season reply.
 */
class BiliEpisodeInfo {
    String episode_id;
    String index_title;
    String cover;
    String webplay_url;
}
