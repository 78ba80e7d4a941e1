package com.landerel.app.guard;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Started by the TV app at start-up and kept running (sticky), so that the system restarts the
 * app's process when it is killed and the services started from the application come up again.
 */
public class GuardService extends Service {
    private static final String TAG = "GuardService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "guard service started");
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
