/*
 * Stand-in for the native URL signer com.qidun.tvapi.NativeTmcPlayer (a JNI library), which is not
 * served. It signs nothing: vfc and qdsc fail, so the requests that need a signature are not made.
 */
package com.qidun.tvapi;

import android.content.Context;

public class NativeTmcPlayer {
    private final String mLibPath;

    public NativeTmcPlayer(String libPath) {
        mLibPath = libPath;
    }

    public String vfc(Context context, String url) {
        throw new UnsupportedOperationException("URL signer not available: " + mLibPath);
    }

    public String qdsc(Context context, String plainText) {
        throw new UnsupportedOperationException("signer not available: " + mLibPath);
    }
}
