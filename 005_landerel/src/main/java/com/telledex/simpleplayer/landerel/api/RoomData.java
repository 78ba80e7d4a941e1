/*
 * Pairs a RoomCallbackParam with a VideoInfo as plain fields.
 */
package com.telledex.simpleplayer.landerel.api;

class RoomData {
  RoomCallbackParam callbackParam;

  VideoInfo videoinfo;
}
