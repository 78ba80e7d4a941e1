/*
 * Shared constants for the push code: server endpoints, day and hour lengths in milliseconds,
 * integer codes for connection kinds, and enums whose value() returns a fixed integer code.
 * GlobalManager sends LocalArea.value() with its push-type request, and MILLIS_IN_ONE_DAY sets how
 * long StandardTimeManager waits before syncing again.
 */
package com.iqiyi.commom.consts;

public class DataConst {

    public static final String HTTPS_TAG = "https:";
    /**
     * Base for the token-upload and push-type endpoints below; the time-sync and pingback
     * endpoints use hosts of their own.
     */
    private static final String KEPLER_HOST = "https://device.push.example";

    public static final String SERVER_UPLOAD_TOKEN_URL = KEPLER_HOST + "/apis/device/token.action";
    public static final String SERVER_SYNC_TIME = "http://time.push.example/apis/external/SDKTime.action";
    public static final String SERVER_GET_PUSH_TYPE_URL = KEPLER_HOST + "/apis/device/upload.action";
    public static final String SERVER_PUSH_PINGBACK = "http://pingback.push.example/v5/yhy/push_recv";

    public static final long MILLIS_IN_ONE_DAY = 1000L * 60 * 60 * 24;
    public static final long MILLIS_IN_ONE_HOUR = 1000L * 60 * 60;

    public static final int ERROR_PUSH_CONNECT = 0;
    public static final int MQTT_PUSH_CONNECT = 1;
    public static final int TIGASE_PUSH_CONNECT = 2;

    public enum LocalArea{
        LA_MAINLAND(1),
        LA_TAIWAN(2);

        private int mValue = 1;
        LocalArea(int value){
            mValue = value;
        }

        public int value(){
            return mValue;
        }
    }

    public enum PushType{
        /**
         * The codes are not contiguous, since 4 sits unused between HW_PUSH and TIGASE_PUSH, so
         * map them by value() and not by ordinal().
         */
        ERROR_PUSH_TYPE(0),
        QIYI_PUSH(1),
        MI_PUSH(2),
        HW_PUSH(3),
        TIGASE_PUSH(5),
        FLYME_PUSH(6);// for flyme push

        private int mValue = 1;
        PushType(int value){
            mValue = value;
        }

        public int value(){
            return mValue;
        }

    }

    // 第三方推送数据格式划分
    public enum MessageType{
        MESSAGE_TYPE_PASS_THROUGH,  // 与Tigase格式对齐，不带有title的数据格式
        MESSAGE_TYPE_NOTIFICATION,  // 示例：小米推送类型
    }

}
