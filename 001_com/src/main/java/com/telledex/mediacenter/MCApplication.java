/*
 * Boots the app through Tinker, which delegates lifecycle calls to the class named by string.
 */
package com.telledex.mediacenter;

import com.tencent.tinker.loader.app.TinkerApplication;

public class MCApplication extends TinkerApplication {
    public MCApplication() {
        super(7, "com.telledex.mediacenter.MediaCenterAppLike", "com.tencent.tinker.loader.TinkerLoader", false);
    }
}
