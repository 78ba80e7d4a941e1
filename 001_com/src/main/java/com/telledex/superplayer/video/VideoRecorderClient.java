/*
 * Sends watch-history records to three remote services with Retrofit 1, and reports only whether
 * each send was handed off without throwing. Each public send method builds its own Retrofit proxy
 * the first time it runs, keeps it in a static field and reuses it after that. Two services take a
 * form-encoded POST keyed by an account credential or a device-side user id. The third takes a
 * multipart POST built from a MediaInfo. All three pass a VideoCallback that discards both replies
 * and errors, so callers never learn what the server answered.
 */
package com.telledex.superplayer.video;

import android.util.Base64;
import android.util.Log;

import com.telledex.mediaservice.MediaInfo;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.DomainConfig;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;

public class VideoRecorderClient {
    private static final String TAG = "VideoRecorderClient";
    /**
     * Each base address is resolved through DomainConfig once, when the class loads, so a later
     * change in that config does not reach these constants.
     */
    private static final String LOGINNED_SERVICE_ADDRESS = DomainConfig.getInstance().getDomain("http://l.rcd.service.example");
    private static final String NON_LOGINNED_SERVICE_ADDRESS = DomainConfig.getInstance().getDomain("http://nl.rcd.service.example");
    private static final String LANDEREL_APP_HISTORY_SERVICE_ADDRESS = DomainConfig.getInstance().getDomain("http://data.player.example/his");

    /**
     * Sent as agent_type by both account-linked sends. It is public and non-final, so whatever
     * value it holds at send time is what goes out.
     */
    public static String sAgentType = "190";

    /**
     * Each proxy is built by its matching init method on first use and then reused; the three
     * fields are independent of each other.
     */
    private static VideoLoginInfoUpdateRequest sVideoLoginInfoUpdateRequest;
    private static VideoNonLoginInfoUpdateRequest sVideoNonLoginInfoUpdateRequest;
    private static LanderelAppVideoRecordRequest sLanderelAppVideoRecordRequest;

    /**
     * 登陆后观看记录上传接口
     *
     * @param mAuth            爱奇艺认证码
     * @param mTvid            爱奇艺视频唯一标识
     * @param videoPlayTime    播放的时间
     */
    public static boolean sendToLoginService(String mAuth, String mTvid, String videoPlayTime){
        boolean flag;
        if(sVideoLoginInfoUpdateRequest == null) {
            initLoginVideoInfoUpdateRequest();
        }

        try{
            // The three literals fill terminalId, com and ppsTvidType, in the order the interface
            // declares them. The interface method returns void and takes a Callback, so Retrofit
            // runs the request asynchronously and returns at once. A true result therefore means
            // only that the request was handed off; a later network or server failure still leaves
            // it true.
            sVideoLoginInfoUpdateRequest.getLoginUpdateInfoResponse(mAuth,mTvid, videoPlayTime, "52", "1", "2", sAgentType, new VideoCallback());
            flag = true;
        } catch (Exception e){
            flag = false;
            Log.w(TAG, "sendToLoginService fail", e);
        }

        return flag;
    }

    /**
     * 未登录观看记录上传接口
     *
     * @param mCkuid           未登录用户标识
     * @param mTvid            爱奇艺视频唯一标识
     * @param videoPlayTime    播放的时间
     */
    public static boolean sendToNonLoginService(String mCkuid, String mTvid, String videoPlayTime){
        boolean flag;
        if(sVideoNonLoginInfoUpdateRequest == null){
            initNonLoginVideoInfoUpdateRequest();
        }

        try{
            // The fixed values are the same as in the logged-in send; only the first form field
            // (ckuid instead of auth) and the path differ.
            sVideoNonLoginInfoUpdateRequest.getNonLoginUpdateInfoResponse(mCkuid,mTvid, videoPlayTime, "52", "1", "2", sAgentType, new VideoCallback());
            flag = true;
        } catch (Exception e){
            flag = false;
            Log.w(TAG, "sendToNonLoginService fail", e);
        }

        return flag;
    }

    /**
     *landerel app端 观看记录上传接口
     *
     * @param mediaInfo            视频信息
     * @param videoPlayTime      当前位置时间
     * @param videoDuration      总时长
     */
    public static boolean sendLanderelAppHistory(MediaInfo mediaInfo, String videoPlayTime, String videoDuration){
        boolean flag;
        if(sLanderelAppVideoRecordRequest == null){
            initLanderelAppVideoRecordRequest();
        }

        // Every field starts empty, so a resource type that matches neither branch below still
        // sends a request, carrying only progress, totalTime and the app version.
        String deviceId = "";
        String url = "";
        String title = "";
        String site = "";
        String progress = videoPlayTime;
        String totalTime = videoDuration;
        String bdyDocId = "";
        String id1 = "";
        String id2 = "";
        String v = CommonUtil.getSoftwareVersionName();
        String imageUrl = "";

        // mediaInfo and the info object for its type are read before the try, so a null there
        // throws to the caller instead of giving false.
        if(mediaInfo.resourceType == MediaInfo.RESOURCE_TYPE_QIYI){
            deviceId = mediaInfo.qiyiInfo.uuid;
            url = mediaInfo.qiyiInfo.webUrl.replace("www.", "m.");
            title = mediaInfo.qiyiInfo.name;
            site = "iqiyi";
            imageUrl = mediaInfo.qiyiInfo.thumbnailUrl;
        } else if(mediaInfo.resourceType == MediaInfo.RESOURCE_TYPE_NET){
            deviceId = mediaInfo.videoInfo.uuid;
            url = mediaInfo.videoInfo.webUrl;
            title = mediaInfo.videoInfo.name;
            // Two source values collapse into one site label; any other source, null included, is
            // passed through unchanged.
            if("mgtvapp".equals(mediaInfo.videoInfo.source) || "mgtv".equals(mediaInfo.videoInfo.source)) {
                site = "imgo";
            } else {
                site = mediaInfo.videoInfo.source;
            }
            bdyDocId = mediaInfo.videoInfo.bdyDocId;
            id1 = mediaInfo.videoInfo.id1;
            id2 = mediaInfo.videoInfo.id2;
            imageUrl = mediaInfo.videoInfo.thumbnailUrl;
        }

        // Both URLs are sent Base64-encoded. Base64.DEFAULT wraps long output and ends it with a
        // newline, so the sent value contains line breaks. A null from the info object skips
        // encoding and stays null.
        if (url != null) {
            url = Base64.encodeToString(url.getBytes(), Base64.DEFAULT);
        }
        if (imageUrl != null) {
            imageUrl = Base64.encodeToString(imageUrl.getBytes(), Base64.DEFAULT);
        }

        try{
            // The eleven parts follow the interface's order. An exception thrown while building
            // the request is logged and turned into false.
            sLanderelAppVideoRecordRequest.getRecordUpdateInfoResponse(deviceId, url, title, site, progress, totalTime, bdyDocId, id1, id2, v, imageUrl, new VideoCallback());
            flag = true;
        } catch (Exception e){
            flag = false;
            Log.w(TAG, "sendLanderelAppHistory fail", e);
        }

        return flag;
    }

    /**
     * LogLevel.NONE keeps requests sent through this proxy out of the log.
     */
    private static void initLoginVideoInfoUpdateRequest(){
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(LOGINNED_SERVICE_ADDRESS)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();
        sVideoLoginInfoUpdateRequest = restAdapter.create(VideoLoginInfoUpdateRequest.class);
    }

    /**
     * Unlike the logged-in proxy, LogLevel.FULL makes Retrofit log every request and response to
     * this endpoint, bodies included.
     */
    private static void initNonLoginVideoInfoUpdateRequest(){
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(NON_LOGINNED_SERVICE_ADDRESS)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();
        sVideoNonLoginInfoUpdateRequest = restAdapter.create(VideoNonLoginInfoUpdateRequest.class);
    }

    /**
     * This proxy also logs full requests and responses; it carries the multipart history record.
     */
    private static void initLanderelAppVideoRecordRequest(){
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(LANDEREL_APP_HISTORY_SERVICE_ADDRESS)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();
        sLanderelAppVideoRecordRequest = restAdapter.create(LanderelAppVideoRecordRequest.class);
    }

    public interface VideoLoginInfoUpdateRequest {
        @FormUrlEncoded
        @POST("/apis/qiyirc/setrc")
        void getLoginUpdateInfoResponse(@Field("auth") String auth,
                                        @Field("tvId") String tvid,
                                        @Field("videoPlayTime") String time,
                                        @Field("terminalId") String terminalID,
                                        @Field("com") String com,
                                        @Field("ppsTvidType") String ppsTvidType,
                                        @Field("agent_type") String agent_type,
                                        Callback<VideoInfoResultBean> response);
    }

    public interface VideoNonLoginInfoUpdateRequest {
        @FormUrlEncoded
        @POST("/apis/urc/setrc")
        void getNonLoginUpdateInfoResponse(@Field("ckuid") String ckuid,
                                        @Field("tvId") String tvid,
                                        @Field("videoPlayTime") String time,
                                        @Field("terminalId") String terminalID,
                                        @Field("com") String com,
                                        @Field("ppsTvidType") String ppsTvidType,
                                        @Field("agent_type")String agent_type,
                                        Callback<VideoInfoResultBean> response);
    }

    public interface LanderelAppVideoRecordRequest {
        @Multipart
        @POST("/up")
        void getRecordUpdateInfoResponse(@Part("deviceId") String deviceId,
                                         @Part("url") String url,
                                         @Part("title") String title,
                                         @Part("site") String site,
                                         @Part("progress") String progress,
                                         @Part("totalTime") String totalTime,
                                         @Part("bdyDocId") String bdyDocId,
                                         @Part("id1") String id1,
                                         @Part("id2") String id2,
                                         @Part("v") String v,
                                         @Part("imageUrl") String imageUrl,
                                         Callback<VideoInfoResultBean> response);
    }

    /**
     * Both handlers are empty, so every reply and every error from all three services is dropped.
     * Each send creates a new instance.
     */
    private static final class VideoCallback implements Callback<VideoInfoResultBean> {
        @Override
        public void success(VideoInfoResultBean result, Response response) {
        }

        @Override
        public void failure(RetrofitError error) {
        }
    }

    /**
     * Retrofit's converter fills these fields from the response body; nothing in this class reads
     * them.
     */
    public static class VideoInfoResultBean {
        public String code;
        public boolean data;
    }
}
