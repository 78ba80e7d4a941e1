/*
 * Asks a JSON OTA service whether a newer build exists, turns the answer into an OTAUpdateDetail,
 * and separately posts a download acknowledgement. Both public methods share one Retrofit proxy,
 * mOTAPost, which initOTAPost builds on first use from mClient and the Gson converter. The check
 * blocks and returns one of three things: a filled detail, the NOUPDATE marker, or null for every
 * other outcome, including network errors. The acknowledgement runs asynchronously, and its
 * outcome is only logged.
 */
package com.telledex.ota;

import android.util.Log;

import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;
import com.telledex.utils.DomainConfig;
import com.telledex.utils.HostUtils;
import com.telledex.utils.VersionUtils;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.http.Body;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class BetaOTADownloader {

    private static final String TAG = "BetaOTADownloader";
    /**
     * Resolved once when the class loads, so a later change in DomainConfig or HostUtils does not
     * reach this endpoint.
     */
    public static final String OTA_HOST = DomainConfig.getInstance().getDomain(HostUtils.getLandeRelApiHostAfterReplaced());
    public static final String OTA_PATH = "/ota/o/update";
    public static final String OTA_ACK_PATH = "/ota/o/download/count";
    /**
     * Response codes compared with OtaResponse.code; any code other than these two makes
     * getOtaUpdateInfo return null.
     */
    private static final String CODE_SUCCESS = "NDSG00000";
    private static final String CODE_NO_UPDATE = "NDSG00003";

    /**
     * The same Gson instance backs the Retrofit converter and the re-mapping of response data in
     * getOtaUpdateInfo.
     */
    private Gson mGson = new Gson();
    private GsonConverter mConverter = new GsonConverter(mGson);
    private OkHttpClient mClient;
    private OTAPost mOTAPost;

    public interface OTAPost {
        @FormUrlEncoded
        @POST(OTA_PATH)
        OtaResponse checkOta(@FieldMap Map<String, String> params);

        /**
         * This call is not form-encoded: the Gson converter writes the Object body, so the map
         * from sendAck goes out as a JSON object.
         */
        @POST(OTA_ACK_PATH)
        void sendOtaAck(@Body Object data, Callback<OtaResponse> callback);
    }

    /**
     * Gson fills these fields by JSON key name; isBulletbox keeps "0" and bulletboxInfo stays null
     * when the service omits them.
     */
    public static class UpdateProfile {
        public long softVersion;
        public String softId;
        public String message;
        public String url;
        public String packageMd5;
        public String isMust;
        public long packageSize;
        public String isBulletbox = "0";
        public String bulletboxInfo = null;
    }

    public static class OtaResponse {
        public String code;
        /**
         * Declared as Object, so Gson leaves it as generic maps and lists; getOtaUpdateInfo
         * re-serialises it to bind it to UpdateProfile.
         */
        public Object data;
        public String msg;
    }

    private void initOTAPost() {
        // The client is kept across calls; its 8-second connect and read timeouts, with no
        // automatic retry, bound how long a check can block.
        if (mClient == null) {
            mClient = new OkHttpClient();
            mClient.setConnectTimeout(8, TimeUnit.SECONDS);
            mClient.setReadTimeout(8, TimeUnit.SECONDS);
            mClient.setRetryOnConnectionFailure(false);
        }
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(OTA_HOST)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(new OkClient(mClient))
                .setConverter(mConverter)
                .build();
        mOTAPost = restAdapter.create(OTAPost.class);
    }

    public void sendAck(Map ackParams) {
        if (mOTAPost == null) {
            initOTAPost();
        }
        mOTAPost.sendOtaAck(ackParams, new Callback<OtaResponse>() {
            @Override
            public void success(OtaResponse s, Response response) {
                Log.d(TAG, "OTAAck succ with " + s);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG, "OTAAck failure", error);
            }
        });
    }

    public OTAUpdateDetail getOtaUpdateInfo(Map params) {
        try {
            if (mOTAPost == null) {
                initOTAPost();
            }
            Log.d(TAG, "check with params: " + Arrays.toString(params.entrySet().toArray()));
            OtaResponse rsps = mOTAPost.checkOta(params);
            if (rsps != null) {
                if (CODE_SUCCESS.equals(rsps.code) && rsps.data != null) {
                    // Round-trips the generic data through JSON so that it binds to
                    // UpdateProfile's typed fields.
                    UpdateProfile profile = mGson.fromJson(mGson.toJson(rsps.data), UpdateProfile.class);
                    OTAUpdateDetail detail = new OTAUpdateDetail();
                    // isOld false marks details that come from this service; OTAUpdateDetail
                    // defaults it to true.
                    detail.isOld = false;
                    detail.zipurl = DomainConfig.getInstance().getDomain(profile.url);
                    detail.md5 = profile.packageMd5;
                    detail.msg = new String[]{profile.message};
                    detail.orgfmt_version = String.valueOf(profile.softVersion);
                    detail.version = VersionUtils.toDotVersion(detail.orgfmt_version);
                    detail.filesize = String.valueOf(profile.packageSize);
                    // Packs two fields into one string, e.g. isMust "1" and softId "a7" give
                    // "1,a7".
                    detail.issue = profile.isMust + "," + profile.softId;
                    detail.bulletboxInfo = profile.bulletboxInfo;
                    detail.isBulletbox = profile.isBulletbox;
                    return detail;
                } else if (CODE_NO_UPDATE.equals(rsps.code)) {
                    return OTAUpdateDetail.NOUPDATE;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "check update failed", e);
        }
        return null;
    }

}
