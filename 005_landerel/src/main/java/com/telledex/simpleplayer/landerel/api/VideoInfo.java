package com.telledex.simpleplayer.landerel.api;

/**
 * Holds a single plflag_list string, referenced from RoomData.videoinfo.
 */
class VideoInfo {
  String plflag_list;
}
