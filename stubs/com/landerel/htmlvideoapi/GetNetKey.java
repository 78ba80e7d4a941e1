package com.landerel.htmlvideoapi;

/**
 * Stand-in for the web plugin's request signer (a secret signing key that is not served and must
 * not be made up): every signature fails, so the requests that need one are not made.
 */
public class GetNetKey {

    public static String getKey(int type, String param) {
        throw new IllegalStateException("request signing key not available");
    }
}
