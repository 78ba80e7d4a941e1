package com.landerel.app;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.landerel.loghooker.LogHooker;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The TV app's start as the manifest names it, with the signature check failing (off a dongle).
 * Behind the check, ServiceStateMachineTest starts MultiScreenService directly.
 */
@RunWith(RobolectricTestRunner.class)
public class TvAppStartTest {

    @Test
    public void appLikeIsCreatedByNameAndStopsAtTheSignatureCheck() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof LandeRelApplication);
        assertSame(app, TvApplicationLike.getInstance().getApplication());
        // The main-process start ran up to the check: app log hooked, image loader set up.
        assertTrue(LogHooker.instance().isHooked());
        assertTrue(ImageLoader.getInstance().isInited());
        // No service of the media center is started, nor on a boot broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            assertTrue(i.getComponent().getClassName().startsWith("com.telledex.miscservice."));
        }
    }
}
