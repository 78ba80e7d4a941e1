package com.telledex.simpleplayer.landerel.api;

/**
 * Plain holder of four room-related string fields, with no methods.
 */
class RoomParam {
  String hostid;

  String room_key;

  String roomid;

  String room_type;
}
