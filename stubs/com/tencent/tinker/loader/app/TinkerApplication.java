// Stand-in for the patch library's com.tencent.tinker.loader.app.TinkerApplication (not served as a
// usable jar): only the members this project calls. It loads no patch: the loader result it hands
// on says so (return code LOAD_NO_PATCH). It creates the named ApplicationLike through its
// 9-argument constructor and forwards the application lifecycle to it.
package com.tencent.tinker.loader.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.SystemClock;

import com.tencent.tinker.loader.TinkerRuntimeException;

import java.lang.reflect.Constructor;

public class TinkerApplication extends Application {
    /** Extra of the loader result intent holding the load return code; 0 means a patch was loaded. */
    public static final String INTENT_RETURN_CODE = "intent_return_code";
    /** Return code of a start without a loaded patch. */
    public static final int LOAD_NO_PATCH = -2;

    private final int tinkerFlags;
    private final String delegateClassName;
    private final boolean tinkerLoadVerifyFlag;
    private ApplicationLike applicationLike;

    protected TinkerApplication(int tinkerFlags, String delegateClassName, String loaderClassName,
                                boolean tinkerLoadVerifyFlag) {
        this.tinkerFlags = tinkerFlags;
        this.delegateClassName = delegateClassName;
        this.tinkerLoadVerifyFlag = tinkerLoadVerifyFlag;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        long elapsed = SystemClock.elapsedRealtime();
        long millis = System.currentTimeMillis();
        Intent resultIntent = new Intent();
        resultIntent.putExtra(INTENT_RETURN_CODE, LOAD_NO_PATCH);
        applicationLike = createDelegate(elapsed, millis, resultIntent);
        applicationLike.onBaseContextAttached(base);
    }

    private ApplicationLike createDelegate(long elapsed, long millis, Intent resultIntent) {
        try {
            Class<?> delegateClass = Class.forName(delegateClassName, false, getClassLoader());
            Constructor<?> constructor = delegateClass.getConstructor(Application.class, int.class,
                    boolean.class, long.class, long.class, Intent.class, Resources[].class,
                    ClassLoader[].class, AssetManager[].class);
            return (ApplicationLike) constructor.newInstance(this, tinkerFlags, tinkerLoadVerifyFlag,
                    elapsed, millis, resultIntent, new Resources[1], new ClassLoader[1],
                    new AssetManager[1]);
        } catch (Throwable e) {
            throw new TinkerRuntimeException("createDelegate failed: " + delegateClassName, e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        applicationLike.onCreate();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        applicationLike.onTerminate();
    }
}
