package com.telledex.multiscreen.featuretest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.mediacenter.R;
import com.telledex.utils.ContextUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The feature-test player: started with a media uri, it plays it at once and plays it again each
 * time it completes, counting the loops.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaPlayerActivityTest {

    @Test
    public void playsTheMediaAndStartsItAgainWhenItCompletes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextUtil.setContext(app);
        Uri uri = Uri.parse("file:///sdcard/tvostest.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri),
                new ShadowMediaPlayer.MediaInfo(2000, 0));

        Intent intent = new Intent(app, MediaPlayerActivity.class).putExtra("mediaUri", uri);
        ActivityController<MediaPlayerActivity> controller =
                Robolectric.buildActivity(MediaPlayerActivity.class, intent).create().start().resume().visible();
        // The video surface comes up as the window is shown on a device.
        SurfaceView surfaceView = controller.get().findViewById(R.id.factory_surface_view);
        SurfaceHolder holder = surfaceView.getHolder();
        for (SurfaceHolder.Callback cb : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, 0, 1280, 720);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", SystemProperties.get("sys.landerel.mediaplayer.loop", ""));
        assertEquals(1, SystemProperties.getInt("sys.landerel.mediaplayer.start", 0));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("2", SystemProperties.get("sys.landerel.mediaplayer.loop", ""));
        assertFalse(controller.get().isFinishing());
        // The test message bar at the bottom of the screen shows the loop count.
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_message);
        assertTrue(message.getText().toString().endsWith("play loop count:2"));
    }
}
