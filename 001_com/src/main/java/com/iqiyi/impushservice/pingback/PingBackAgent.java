/*
 * Sends push-service statistics as HTTP GET pingbacks. Each private sender builds a list of query
 * parameters (record type, partition, device UUID, SDK version, result, device model and id) and
 * appends them to one fixed endpoint. It then issues the request on the calling thread and prints
 * any exception rather than throwing it. The two public methods wrap these senders, starting a new
 * thread on each call so the caller never waits on the network. Connection reports use type
 * "pushcnt" and may add a channel parameter, while host-list reports use "relist".
 */
package com.iqiyi.impushservice.pingback;

import android.os.Build;

import com.iqiyi.commom.net.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PingBackAgent {

    /**
     * Base URL for both report types; HttpUtils.appendParams attaches the parameter list to it as
     * a query string.
     */
    private static final String PINGBACK_ADDRESS = "http://pingback.example/v5/ypt/push";

    private static final String PINGBACK_PARAM_TYPE = "t";  // 数据类型
    private static final String PINGBACK_PARAM_PARTITION = "p1";    // 数据所属分区
    private static final String PINGBACK_PARAM_UUID = "u";  // 机器唯一标识UUID
    private static final String PINGBACK_PARAM_QIYIID = "qyidv2"; // 爱奇艺ID
    private static final String PINGBACK_PARAM_PUSHID = "pu";   // 消息唯一标识
    private static final String PINGBACK_PARAM_VERSION = "pushv";   // 消息推送sdk版本号
    private static final String PINGBACK_PARAM_RESULT = "result";   // 消息结果标志
    private static final String PINGBACK_PARAM_CLIENT = "clientmd";   // 客户端机器型号
    private static final String PINGBACK_PARAM_CHANNEL = "channel";

    private static final String PINGBACK_PV_PING_TYPE_VALUE = "pushcnt";    // 长连接数据类型
    private static final String PINGBACK_PV_HOST_TYPE_VALUE = "relist";    // 域名列表数据类型
    /**
     * Sent unchanged as the partition value in both report types.
     */
    private static final String PINGBACK_PV_PARTITION_VALUE = "2_22_222";   // 数据所属分区值
    private static final String PINGBACK_PV_VERSION_VALUE = "v3.0.43";   // 消息推送sdk版本号

    // 私有函数，同步发送长连接状态统计数据
    private static void sendConnectionStatistics(String result, String UUID, String qiyiIDV2, boolean hasCloudChannel) {
        // The try covers both building the list and sending the request, so a failure in either is
        // only printed and nothing reaches the caller.
        try {
            List<NameValuePair> pvParams = new ArrayList<NameValuePair>();

            pvParams.add(new BasicNameValuePair(PINGBACK_PARAM_TYPE, PINGBACK_PV_PING_TYPE_VALUE));
            pvParams.add(new BasicNameValuePair(PINGBACK_PARAM_PARTITION, PINGBACK_PV_PARTITION_VALUE));
            pvParams.add(new BasicNameValuePair(PINGBACK_PARAM_UUID, UUID));
            // The push id parameter is always present but sent as an empty string in this report.
            pvParams.add(new BasicNameValuePair(PINGBACK_PARAM_PUSHID, ""));
            pvParams.add(new BasicNameValuePair(PINGBACK_PARAM_VERSION, PINGBACK_PV_VERSION_VALUE));
            pvParams.add(new BasicNameValuePair(PINGBACK_PARAM_RESULT, result));
            pvParams.add(new BasicNameValuePair(PINGBACK_PARAM_CLIENT, Build.MODEL));
            pvParams.add(new BasicNameValuePair(PINGBACK_PARAM_QIYIID, qiyiIDV2));
            // The channel parameter is added with value "2" only when hasCloudChannel is true;
            // otherwise it is left out entirely rather than sent empty.
            if (hasCloudChannel) {
                pvParams.add(new BasicNameValuePair(PINGBACK_PARAM_CHANNEL, String.valueOf(2)));
            }
            String url = HttpUtils.appendParams(PINGBACK_ADDRESS, pvParams);

            // The returned response string is discarded; the request is made only to deliver the
            // parameters.
            HttpUtils.doGetRequestForString(url);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 私有函数，同步发送域名数据统计
    private static void sendHostListStatistics(String result, String UUID, String qiyiIDV2) {
        try {
            List<NameValuePair> pvParams = new ArrayList<NameValuePair>();

            // Uses the same parameters as the connection report except for the type value "relist"
            // and the absence of any channel parameter.
            pvParams.add(new BasicNameValuePair(PINGBACK_PARAM_TYPE, PINGBACK_PV_HOST_TYPE_VALUE));
            pvParams.add(new BasicNameValuePair(PINGBACK_PARAM_PARTITION, PINGBACK_PV_PARTITION_VALUE));
            pvParams.add(new BasicNameValuePair(PINGBACK_PARAM_UUID, UUID));
            pvParams.add(new BasicNameValuePair(PINGBACK_PARAM_VERSION, PINGBACK_PV_VERSION_VALUE));
            pvParams.add(new BasicNameValuePair(PINGBACK_PARAM_RESULT, result));
            pvParams.add(new BasicNameValuePair(PINGBACK_PARAM_PUSHID, ""));
            pvParams.add(new BasicNameValuePair(PINGBACK_PARAM_CLIENT, Build.MODEL));
            pvParams.add(new BasicNameValuePair(PINGBACK_PARAM_QIYIID, qiyiIDV2));

            String url = HttpUtils.appendParams(PINGBACK_ADDRESS, pvParams);

            HttpUtils.doGetRequestForString(url);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 公有函数，异步调用长连接状态统计
    public static void sendConnectionStatisticsAsync(final String result, final String UUID, final String qiyiIDV2, final boolean hasCloudChannel) {

        // Each call starts a fresh thread with no pooling or throttling, so a burst of calls
        // creates one thread per call; the caller learns nothing about success or failure.
        new Thread() {
            @Override
            public void run() {
                PingBackAgent.sendConnectionStatistics(result, UUID, qiyiIDV2, hasCloudChannel);
            }
        }.start();

    }

    // 公有函数，异步调用域名数据统计
    public static void sendHostListStatisticsAsync(final String result, final String UUID, final String qiyiIDV2) {
        // Same fire-and-forget pattern as the connection report: one new thread per call, with the
        // outcome never returned.
        new Thread() {
            @Override
            public void run() {
                PingBackAgent.sendHostListStatistics(result, UUID, qiyiIDV2);
            }
        }.start();
    }

}
