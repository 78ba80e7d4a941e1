package com.telledex.simpleplayer.landerel.api;

/**
 * Reply of the frame's video request: {"data":{"url":...}}.
 */
class HanjuVideoInfo {
    HanjuVideoData data;

    static class HanjuVideoData {
        String url;
    }
}
