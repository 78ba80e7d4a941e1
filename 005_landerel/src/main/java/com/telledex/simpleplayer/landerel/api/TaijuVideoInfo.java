package com.telledex.simpleplayer.landerel.api;

/**
 * Outer wrapper: data, then tv, then videoPath lead to the path.
 */
class TaijuVideoInfo {
  TaijuVideoData data;
}
