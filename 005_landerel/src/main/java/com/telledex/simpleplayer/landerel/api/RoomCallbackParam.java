/*
 * Plain holder of string fields param, sign and time.
 */
package com.telledex.simpleplayer.landerel.api;

class RoomCallbackParam {
  String param;

  String sign;

  String time;
}
