/*
 * Package-private wrapper whose single field holds a RoomData named data.
 */
package com.telledex.simpleplayer.landerel.api;

class PandaRoomInfo {
    RoomData data;
}
