package com.telledex.mediacenter.screenshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ImageView;

import com.telledex.mediacenter.R;
import com.telledex.multiscreen.util.imagedownloader.ImageLoaderUtils;
import com.telledex.utils.ContextUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * A capture asked for by a phone session is taken with screencap, served over HTTP and previewed;
 * the session gets "session#url".
 */
@RunWith(RobolectricTestRunner.class)
// The media-center state machine and the HTTP server are process singletons that keep running: a
// sandbox of its own (instrumentedPackages is part of the sandbox key) keeps them from later tests.
@Config(application = Application.class, instrumentedPackages = "com.telledex.mediacenter.screenshot")
public class ScreenshotCapturerTest {

    @Test
    public void capturedScreenIsServedOverHttp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextUtil.setContext(app);
        ImageLoaderUtils.initImageLoader(app);
        ScreenshotCapturer capturer = ScreenshotCapturer.getSingleton();
        capturer.updateSession("phone-1");
        capturer.capture();
        String shot = capturer.getScreenshot();
        for (int i = 0; i < 100 && !shot.contains("#http"); i++) {
            Thread.sleep(100);
            shot = capturer.getScreenshot();
        }

        assertTrue(shot, shot.startsWith("phone-1#http://127.0.0.1:"));
        URL url = new URL(shot.substring(shot.indexOf('#') + 1));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        byte[] body;
        try (InputStream in = conn.getInputStream()) {
            body = in.readAllBytes();
        }
        assertArrayEquals(Files.readAllBytes(Paths.get(capturer.getScreenshotPath())), body);

        // The preview shows the captured file, then shrinks, fades and closes itself.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(preview), preview instanceof ScreenshotWindow);
        ImageView image = preview.findViewById(R.id.iv_preview);
        for (int i = 0; i < 50 && image.getDrawable() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(image.getDrawable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        assertFalse(preview.isShowing());
    }
}
