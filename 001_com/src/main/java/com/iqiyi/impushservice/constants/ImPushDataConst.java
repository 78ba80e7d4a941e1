package com.iqiyi.impushservice.constants;

public class ImPushDataConst
{
    public static final String ACTION_RECEIVE = "com.iqiyi.sdk.android.pushservice.action.RECEIVE";//pass through msg broadcast

    public static final String ACTION_MESSAGE = "com.iqiyi.sdk.android.pushservice.action.MESSAGE";//message broadcast

    public static final String MD5 = "MD5";/*md5*/

    public static final String EXTRA_PUSH_MESSAGE = "message";//msg body

    public static final String EXTRA_PUSH_MESSAGE_ID = "msg_id";//msgid

    public static final String EXTRA_PUSH_APPID = "appid";//appId


    /**
     * Same key string as EXTRA_PUSH_APPID, so both constants name the same extra.
     */
    public static final String EXTRA_APP_ID = "appid";//appId
    public static final int EXTRA_BIND = 19001;//bind mqtt push service
    public static final int EXTRA_UNBIND = 1902;//mqtt unbind push service
    public final static int EXTRA_MESSAGE_CALLBACK = 1903;
    public static final String APP_INFO_HOST_LIST = "host_list";


    public static final String EXTRA_PUSH_TYPE = "push_type";// channel type
    public static final int EXTRA_PUSH_CONNECT = 1904;

    public static final String EXTRA_ERROR_CODE = "error_code";//error code
    public static final String EXTRA_ERROR_MSG = "error_msg";//error msg
    public static final String EXTRA_ERROR_TYPE = "error_type";//error type


    public static final String PINGBACK_ADDRESS = "http://pingback.example/v5/ypt/push";/*pingback address*/

    public static final String MESSAGE_PINGBACK_ADDRESS = "http://pingback.example/v5/zblts/pushsdk";/*pingback address of message*/

    /**
     * Sent as the platform field of every connect packet.
     */
    public static final short PLATFORM_ID = 21;//platform ID

    public static final int PUSH_VERSION = 3;//push version

    public static final int COUNT_START_MQTT_PUSH_SERVICE = 3;/*count of starting push service */

    public static final int TIME_START_MQTT_PUSH_SERVICE = 3000;/*time interval of starting push service*/

    public static final int SLEEP_TIME_START_MQTT_PUSH_SERVICE = 2000;/*sleep time between push service starts*/


    /**
     * Passed to PushUtils.sendPushConnect after the connect response reports success.
     */
    public static final int CHANNEL = 2; //channel


    /**
     * Written into the version field of every outgoing PushOneMessage.
     */
    public static final int PROTOBUF_VERSION = 1;//message body version
    /**
     * A received push message with this qos is acknowledged to the server after it is dispatched.
     */
    public static final int QOS_ACK = 1;//qos ack 
    public static final int QOS_NO_ACK = 0;//no ack

    /**
     * Milliseconds the connecting thread waits for the connect response before counting the
     * attempt as failed.
     */
    public static final int CONNECT_TIME_OUT = 10000;

    /**
     * The only connect response code counted as success; any other code is reported through a
     * pingback.
     */
    public static final String CONNECT_SUCCESS_CODE = "A00000";

    /**
     * 5 * 60 * 1000 = 300000 ms. This is the retry period, and also the first retry delay when a
     * delay is requested.
     */
    public static final int RECONNECT_PERIOD = 5 * 60 * 1000;

    public static final String GET_GRAY_SWITCH = "http://api.example/apis/public/push/gray/switch";

    public static final short SDK_VERSION = 2;


}
