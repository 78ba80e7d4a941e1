/*
 * Defines string constants that hold negative numeric error codes for player failures: forbidden
 * media, init, start and buffer timeouts, unplayable media, login, app version and offline errors.
 */
package com.telledex.superplayer;

public class CustomError {
    public static final String MEDIA_FORBIDDEN = "-1017001";
    public static final String INIT_TIMEOUT = "-1017002";
    public static final String START_TIMEOUT = "-1017003";
    public static final String BUFFER_TIMEOUT = "-1017004";
    public static final String CAN_NOT_PLAY = "-1017005";
    public static final String VIP_LOGIN_ERROR = "-1017006";
    public static final String LOW_TVG_APP_VER = "-1017007";
    public static final String OFFLINE_ERROR = "-1017008";
}
