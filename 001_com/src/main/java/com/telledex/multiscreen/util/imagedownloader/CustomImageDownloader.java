package com.telledex.multiscreen.util.imagedownloader;

import android.content.Context;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Image downloader that sends the cookie last set (the pushing phone's, for pictures that need
 * it) with every HTTP request.
 */
public class CustomImageDownloader extends BaseImageDownloader {

    private volatile String mCookie;

    public CustomImageDownloader(Context context, String cookie) {
        super(context);
        mCookie = cookie;
    }

    public void setCookie(String cookie) {
        mCookie = cookie;
    }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        HttpURLConnection connection = super.createConnection(url, extra);
        String cookie = mCookie;
        if (!TextUtils.isEmpty(cookie)) {
            connection.setRequestProperty("Cookie", cookie);
        }
        return connection;
    }
}
