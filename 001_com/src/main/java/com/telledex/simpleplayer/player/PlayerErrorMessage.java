/*
 * Holds integer error codes for player failures: each ERROR_MSG_ code is ERROR_MSG_BASE plus a
 * fixed offset from 1 to 11, and ERROR_MSG_NET_VIDEO_BASE stands apart as its own base.
 */
package com.telledex.simpleplayer.player;

public class PlayerErrorMessage {
    public static final int ERROR_MSG_BASE = 16120800;

    public static final int ERROR_MSG_UNKNOWN = ERROR_MSG_BASE + 1;
    public static final int ERROR_MSG_NULL_POINT = ERROR_MSG_BASE + 2;
    public static final int ERROR_MSG_SWITCH_FAIL = ERROR_MSG_BASE + 3;
    public static final int ERROR_MSG_PROXY_HLS_FAILED = ERROR_MSG_BASE + 4;
    public static final int ERROR_MSG_LIVE_PLAYBACK_UNSUPPORT = ERROR_MSG_BASE + 5;
    public static final int ERROR_MSG_UNSUPPORT_QIYI_TYPE = ERROR_MSG_BASE + 6;
    public static final int ERROR_MSG_SWITCH_BACKUP_ERROR = ERROR_MSG_BASE + 7;
    public static final int ERROR_MSG_PREPARE_TIMEOUT = ERROR_MSG_BASE + 8;
    public static final int ERROR_MSG_PREPARE_ASYNC_FAILED = ERROR_MSG_BASE + 9;
    public static final int ERROR_MSG_SET_DATA_SOURCE_FAILED = ERROR_MSG_BASE + 10;
    public static final int ERROR_MSG_DRM_FAILED_ON_ROOT = ERROR_MSG_BASE + 11;

    /**
     * Not derived from ERROR_MSG_BASE; NetVideoPlayer prepends these same digits as text to fetch
     * error messages.
     */
    public static final int ERROR_MSG_NET_VIDEO_BASE = 1805;
}
