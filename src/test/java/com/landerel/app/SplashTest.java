package com.landerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The launcher as the TV app starts it: it waits for the operation data (assets/operation.json
 * here) and the image loader, then opens the next screen. The signature check stays in force and
 * fails under Robolectric (no allowed fingerprint, not a dongle), so the start skips its services
 * and the splash opens the warning screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void splashLoadsTheAssetDataThenShowsTheSignatureWarning() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(3, TvApplicationLike.getInstance().getOperationData().hotpic.size());
        assertEquals(1, TvApplicationLike.getInstance().getOperationData().course.size());
        assertEquals(SignatureWrongActivity.class.getName(), next.getComponent().getClassName());
        // no guard, content or multi-screen service started
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
