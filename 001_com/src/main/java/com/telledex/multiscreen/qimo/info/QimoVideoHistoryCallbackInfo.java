/*
 * Holds a playback history callback in which all six fields, the timestamp included, are strings.
 */
package com.telledex.multiscreen.qimo.info;

public class QimoVideoHistoryCallbackInfo {
    public String MsgType;
    public String deviceId;
    public String timeStamp;
    public String aid;
    public String tvid;
    public String history;
}
