package com.landerel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.landerel.app.guide.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;

/**
 * The launcher: it waits for the operation data (from assets/operation.json here) and the image
 * loader, then opens the home screen; off a dongle, a failed signature check opens the warning.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private Intent launch() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        long end = SystemClock.uptimeMillis() + 10000;
        Intent next = null;
        while (next == null) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            next = shadowOf(splash).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void dongleGoesFromSplashToMainWithTheAssetData() throws Exception {
        ShadowSystemProperties.override("ro.product.name", "rk324g");
        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, TvApplicationLike.getInstance().getOperationData().hotpic.size());
    }

    @Test
    public void unsignedAppOffADongleShowsTheSignatureWarning() throws Exception {
        Intent next = launch();
        assertEquals(SignatureWrongActivity.class.getName(), next.getComponent().getClassName());
    }
}
