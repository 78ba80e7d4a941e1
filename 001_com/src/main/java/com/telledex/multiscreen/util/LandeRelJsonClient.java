/*
 * Fetches preview image data for one content item with a single blocking JSON POST. The lazily
 * created singleton builds its Retrofit adapter once, over an OkHttp client with 15-second connect
 * and read timeouts and a Gson converter, pointed at a host resolved when the class loads.
 * getContentPreviewImage puts the id and type into a JSON body and calls the generated
 * LandeRelService proxy. Callers get null on any failure; otherwise they compare Response.code
 * with CODE_OK.
 */
package com.telledex.multiscreen.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.squareup.okhttp.OkHttpClient;
import com.telledex.utils.DomainConfig;
import com.telledex.utils.HostUtils;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;
import retrofit.http.Body;
import retrofit.http.POST;

public class LandeRelJsonClient {
    /**
     * Resolved once when the class initialises and passed to the adapter as a fixed string, so a
     * later domain change does not reach an adapter that is already built.
     */
    private static final String LANDEREL_SERVER_HOST = DomainConfig.getInstance().getDomain(HostUtils.getLandeRelApiHostAfterReplaced());

    public final static String CODE_OK = "NDSG00000";

    public final static int TYPE_MOBILE = 1;
    public final static int TYPE_PC = 2;

    private LandeRelService mLandeRelService;
    private OkClient mOkClient;
    private Converter mConvert;
    private Gson mGson;

    private static LandeRelJsonClient sInstance;

    private static final long TIMEOUT = 15000;
    private static final TimeUnit TIMEOUT_UNIT = TimeUnit.MILLISECONDS;

    public static synchronized LandeRelJsonClient getInstance() {
        if (sInstance == null) {
            sInstance = new LandeRelJsonClient();
        }
        return sInstance;
    }

    private LandeRelJsonClient() {
        initialize();
    }

    private void initialize() {
        mGson = new Gson();
        mConvert = new GsonConverter(mGson);

        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(TIMEOUT, TIMEOUT_UNIT);
        client.setReadTimeout(TIMEOUT, TIMEOUT_UNIT);
        mOkClient = new OkClient(client);

        // Log level FULL writes request and response headers and bodies to the log for every call.
        RestAdapter.Builder rb = new RestAdapter.Builder()
                .setEndpoint(LANDEREL_SERVER_HOST)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setClient(mOkClient)
                .setConverter(mConvert);
        mLandeRelService = rb.build().create(LandeRelService.class);
    }

    /**
     * The body is {"id": tvId as a number, "type": type}; for example, tvId "42" with TYPE_PC
     * gives {"id":42,"type":2}. A non-numeric or null tvId, a network error or a timeout is caught
     * and its stack trace printed, so the method returns null instead of throwing.
     */
    public Response<PreviewImageData> getContentPreviewImage(String tvId, int type) {
        Response<PreviewImageData> response = null;
        try {
            JsonObject req = new JsonObject();
            req.addProperty("id", Long.valueOf(tvId));
            req.addProperty("type", Integer.valueOf(type));
            response = mLandeRelService.getContentPreviewImage(req);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    public interface LandeRelService {
        @POST("/cms/o/content/preview/image")
        Response<PreviewImageData> getContentPreviewImage(@Body Object param);
    }

    public static class Response<T> {
        public String code;
        public String msg;
        public T data;
    }

    public static class PreviewImageData {
        public long id;
        public String imageSize;
        public long interval;
        public String mergeCount;
        public String url;
    }
}
