/*
 * Stand-in for the DRM SDK of the same package (com.intertrust.wasabi), which is not served as a
 * library. Only the members the project calls; there is no DRM engine behind them.
 */
package com.intertrust.wasabi.media;

import com.intertrust.wasabi.ErrorCodeException;

public class PlaylistProxy {
    public enum MediaSourceType {
        HLS, DASH
    }

    public static class MediaSourceParams {
    }

    public PlaylistProxy() throws ErrorCodeException {
        throw new ErrorCodeException(-1, "DRM playlist proxy not available");
    }

    public void start() throws ErrorCodeException {
    }

    public String makeUrl(String url, MediaSourceType type, MediaSourceParams params) throws ErrorCodeException {
        throw new ErrorCodeException(-1, "DRM playlist proxy not available");
    }
}
