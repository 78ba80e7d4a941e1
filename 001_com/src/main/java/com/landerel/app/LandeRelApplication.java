/*
 * The real Application class, which hands startup to Tinker's loader with all patch types enabled
 * and names TvApplicationLike, as a string, for the application logic.
 */
package com.landerel.app;

import com.tencent.tinker.loader.app.TinkerApplication;
import com.tencent.tinker.loader.shareutil.ShareConstants;

public class LandeRelApplication extends TinkerApplication {
    public LandeRelApplication() {
        super(ShareConstants.TINKER_ENABLE_ALL, "com.landerel.app.TvApplicationLike"
            , "com.tencent.tinker.loader.TinkerLoader", false);
    }
}
