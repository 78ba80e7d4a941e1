package com.telledex.multiscreen.featuretest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.telledex.multiscreen.pushscreen.PSPPluginManager;
import com.telledex.multiscreen.service.MultiScreenService;
import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.testing.RealSleepSystemClock;
import com.telledex.utils.ContextUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The feature-test broadcast "com.landerel.startvideo" with a local file and autoplay opens the
 * test player on it, and MultiScreenService opens it again at its next start.
 */
@RunWith(RobolectricTestRunner.class)
// MultiScreenService and the media center are process singletons that keep running: a sandbox of
// its own (instrumentedPackages is part of the sandbox key) keeps them from later tests; the
// traffic monitor's sleep loop waits for real (RealSleepSystemClock).
@Config(application = Application.class, instrumentedPackages = "com.telledex.multiscreen.featuretest",
        shadows = RealSleepSystemClock.class)
public class MediaReceiverTest {

    @Test
    public void startVideoWithAutoplayPlaysTheFileNowAndAtTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextUtil.setContext(app);
        // The misc service app is not installed here.
        shadowOf(app).declareActionUnbindable("com.telledex.miscservice.MiscService");
        // A short path: a system property value holds at most 91 characters.
        File video = File.createTempFile("tvos", ".mp4");
        video.deleteOnExit();

        // As the media-center start does before it starts MultiScreenService.
        SimplePlayer.initialize();
        PSPPluginManager.getInstance().initProtocolPlugin();
        ServiceController<MultiScreenService> service =
                Robolectric.buildService(MultiScreenService.class).create();
        app.sendBroadcast(new Intent("com.landerel.startvideo")
                .putExtra("path", video.getPath()).putExtra("autoplay", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertPlayerStartedOn(app, video);

        service.destroy();
        Robolectric.buildService(MultiScreenService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertPlayerStartedOn(app, video);
    }

    private static void assertPlayerStartedOn(Application app, File video) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.parse(video.getPath()), started.getParcelableExtra("mediaUri"));
    }
}
