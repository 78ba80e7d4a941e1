package com.telledex.simpleplayer.landerel.api;

/**
 * Holds one videoPath string, reached through TaijuVideoInfo.data.tv.
 */
class TaijuVideoTv {
  String videoPath;
}
