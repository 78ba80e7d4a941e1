package com.telledex.simpleplayer.landerel.api;

/**
 * Holds one stream URL; XingxiuVideoInfo keeps a list of these.
 */
class StreamInfo {
  String streamurl;
}
