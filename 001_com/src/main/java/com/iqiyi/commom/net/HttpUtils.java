package com.iqiyi.commom.net;

import com.iqiyi.commom.log.LogUtils;
import com.telledex.utils.DomainConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Plain HTTP GET helpers of the push SDK.
 */
public class HttpUtils {

    private static final String TAG = "HttpUtils";
    private static final int TIME_OUT = 10000;

    /**
     * Appends the url-encoded parameters as the query string, after '&' when the url already has
     * one.
     */
    public static String appendParams(String url, List<? extends NameValuePair> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        String query = URLEncodedUtils.format(params, "UTF-8");
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    /**
     * Returns the response body of a GET, or null when the request fails or the status is not
     * 200.
     */
    public static String doGetRequestForString(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(DomainConfig.getInstance().getDomain(url)).openConnection();
            connection.setConnectTimeout(TIME_OUT);
            connection.setReadTimeout(TIME_OUT);
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                LogUtils.logd(TAG, "doGetRequestForString code = " + code + " url = " + url);
                return null;
            }
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            is.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            LogUtils.logd(TAG, "doGetRequestForString e = " + e + " url = " + url);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
