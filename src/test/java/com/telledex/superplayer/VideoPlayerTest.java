package com.telledex.superplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.telledex.mediacenter.R;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.mediaservice.MediaService;
import com.telledex.multiscreen.debug.QimoDebug;
import com.telledex.multiscreen.pushscreen.PSPPluginManager;
import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.simpleplayer.core.PlayerState;
import com.telledex.superplayer.PlayerPropObserver.PlayState;
import com.telledex.superplayer.PlayerPropObserver.WorkMode;
import com.telledex.superplayerui.PlayerUIActivity;
import com.telledex.superplayerui.PlayerUIService;
import com.telledex.superplayerui.video.VideoUIFragment;
import com.telledex.tvguotools.util.StateProperties;
import com.telledex.utils.ContextUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * A video pushed over MediaService as the media center pushes it: the play command reaching the video
 * module and the player, work_mode opening the video screen, and the remote keys on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoPlayerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application mApp;
    private ServiceController<SuperPlayerService> mPlayerService;
    private SuperPlayerService mService;
    private StateProperties mProp;
    private Uri mUri;

    @Before
    public void pushVideo() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        ContextUtil.setContext(mApp);
        SimplePlayer.initialize();
        PSPPluginManager.getInstance().initProtocolPlugin(); // as the media-center start does, before any player
        QimoDebug.getInstance();
        mUri = Uri.fromFile(tmp.newFile("movie.mp4"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, mUri), new ShadowMediaPlayer.MediaInfo(600000, 0));

        mPlayerService = Robolectric.buildService(SuperPlayerService.class).create();
        mService = mPlayerService.get();
        mProp = ((SuperPlayerService.SPService) mService.onBind(null)).getProp();

        MediaService source = new MediaService(mApp, MediaService.Node.SRC_STATEMACHINE);
        source.setContentCallback(new MediaService.ContentCallback() {
            @Override
            public MediaInfo fetchMedia(int nodeId, int key, int order) {
                MediaInfo info = new MediaInfo(MediaInfo.MEDIA_TYPE_VIDEO, MediaInfo.RESOURCE_TYPE_DLNA);
                info.videoInfo.uri = mUri.toString();
                info.videoInfo.name = "Pushed movie";
                return info;
            }
        });
        source.connect();
        source.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_BOOT_RQST, 0,
                new MediaService.BootPlayerBundle("Pushed movie", false, "dlna", 0));
        source.sendCmd(MediaService.Node.PLY_VIDEO, MediaService.Cmd.PLY_START_RQST, 1, null);
        for (int i = 0; i < 200 && (mService.getPlayerState() != PlayerState.PREPARED
                || mProp.getLong("v_duration", -1) <= 0); i++) { // the duration follows on the player's thread
            idle(50);
        }
    }

    @After
    public void closePlayer() {
        mPlayerService.destroy();
    }

    private static void idle(long ms) throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private PlayerUIActivity openScreen() throws Exception {
        shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, SuperPlayerService.class),
                mService.onBind(null));
        Robolectric.buildService(PlayerUIService.class).create();
        idle(10);
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(PlayerUIActivity.class.getName(), started.getComponent().getClassName());
        PlayerUIActivity activity = Robolectric.buildActivity(PlayerUIActivity.class, started).setup().get();
        idle(10);
        return activity;
    }

    @Test
    public void playCommandReachesThePlayerAndSetsTheVideoProperties() {
        assertEquals(WorkMode.VIDEO, mProp.get("work_mode"));
        // prepared, the player waits for the video screen's surface to start
        assertEquals(PlayerState.PREPARED, mService.getPlayerState());
        assertEquals(PlayState.PREPARING, mProp.get("v_play_state"));
        assertEquals("Pushed movie", mProp.get("v_title"));
        assertEquals(mUri, mService.getPlayerMedia().getUri());
        assertEquals(600000L, mProp.getLong("v_duration", -1));
    }

    @Test
    public void theScreenServiceStopsWhenThePlayerServiceCannotBeBound() {
        shadowOf(mApp).declareComponentUnbindable(new ComponentName(mApp, SuperPlayerService.class));
        Robolectric.buildService(PlayerUIService.class).create().destroy();
    }

    @Test
    public void workModeOpensTheVideoScreen() throws Exception {
        PlayerUIActivity activity = openScreen();
        Fragment fragment = activity.getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(String.valueOf(fragment), fragment instanceof VideoUIFragment);
        TextView title = (TextView) activity.findViewById(R.id.video_name);
        assertEquals("Pushed movie", title.getText().toString());
        assertNotNull(activity.findViewById(R.id.time_progressbar));
    }

    @Test
    public void homeKeyClosesThePlayerAndTheScreen() throws Exception {
        PlayerUIActivity activity = openScreen();
        mApp.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) {
            idle(20);
        }
        assertEquals(WorkMode.IDLE, mProp.get("work_mode"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rightKeySeeksForwardAndShowsTitleAndTimeBar() throws Exception {
        PlayerUIActivity activity = openScreen();
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now + 100, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        for (int i = 0; i < 50 && mProp.getLong("v_seek_position", -1) <= 0; i++) {
            idle(20);
        }
        // one step of a 10-minute video is 10 s
        assertEquals(10000L, mProp.getLong("v_seek_position", -1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_name).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_progressbar).getVisibility());
    }
}
