/*
 * Sends one pingback, given as a JSON object of string fields, to the remote service as the query
 * parameters of a GET request, and reports whether it counts as delivered. A single request proxy
 * is built lazily on first use and kept in a static field for all later calls.
 */
package com.telledex.miscservice.pingback;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telledex.utils.DomainConfig;

import java.lang.reflect.Type;
import java.util.Map;

import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.QueryMap;

public class PingbackClient {
    private static final String TAG = "Pingback";
    private static final String SERVICE_ADDRESS =
        DomainConfig.getInstance().getDomain("http://msg.pingback.example");
    private static PingbackRequest mPingbackRequest;

    public static boolean sendToService(String pingbackInfo) {
        if (mPingbackRequest == null) {
            initPingbackRequest();
        }
        Map<String, String> map = null;
        boolean isSuccessed = false;
        try {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic type, so Gson builds a Map of
            // String to String; for example {"a":"1"} is sent as the query a=1.
            Type STRING_OBJECT_MAP = new TypeToken<Map<String, String>>() {
            }.getType();

            map = gson.fromJson(pingbackInfo, STRING_OBJECT_MAP);
            Response pingbackResponse = mPingbackRequest.getPingbackResponse(map);
            // Delivery counts only for a non-null response with status 200 whose URL contains the
            // service address; anything else returns false so the caller keeps the pingback.
            if (pingbackResponse != null && pingbackResponse.getStatus() == 200 &&
                pingbackResponse.getUrl().contains(SERVICE_ADDRESS)) {
                Log.v(TAG, "pingback's url:" + pingbackResponse.getUrl());
                isSuccessed = true;
            } else {
                isSuccessed = false;
            }
        } catch (Exception ex) {
            // The raw text is logged only when parsing failed; once a map exists, the failure came
            // from the request, and returning false keeps the pingback for a retry.
            Log.w(TAG, "pingback excp " + (map != null ? "" : pingbackInfo), ex);
            // An unparseable pingback counts as handled so it is dropped instead of retried
            if (map != null) {
                isSuccessed = false;
            } else {
                isSuccessed = true;
            }
        }

        return isSuccessed;
    }

    private static void initPingbackRequest() {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(SERVICE_ADDRESS)
            .setLogLevel(RestAdapter.LogLevel.FULL).build();
        mPingbackRequest = restAdapter.create(PingbackRequest.class);
    }

    public interface PingbackRequest {
        @GET("/yb")
        public Response getPingbackResponse(@QueryMap Map<String, String> datamap);
    }

}
