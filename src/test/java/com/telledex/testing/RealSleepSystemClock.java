package com.telledex.testing;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's paused clock makes SystemClock.sleep() a jump of the clock that returns at once,
 * so a background loop that sleeps between rounds (the traffic monitor of MobileNetworkInfoHelper
 * sleeps 6 s a round, forever) spins a core and races the clock, firing every timer of its sandbox
 * (the 30-minute plugin checks) for the rest of the test run. With this shadow a thread other than
 * the main one also waits that long for real, as on a device; the clock moves as before.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        Looper main = Looper.getMainLooper();
        if (main != null && main.getThread() != Thread.currentThread() && millis > 0) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowPausedSystemClock.sleep(millis);
    }
}
