package com.telledex.pushservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.landerel.qimo.IQimoReceiver;
import com.telledex.ai.ui.PosterInfo;
import com.telledex.ai.ui.VideoListWindow;
import com.telledex.mediacenter.MediaCenterStateMachine;
import com.telledex.multiscreen.pushscreen.PSPPluginManager;
import com.telledex.multiscreen.pushscreen.qimo.QimoHandler;
import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.utils.ContextUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Cloud voice commands arrive as the push client's message broadcast; the manifest's
 * PushServiceMsgReceiver hands them through PushServiceDispatcher to LandeRelPushServiceController,
 * which drives the media-center state machine.
 */
@RunWith(RobolectricTestRunner.class)
// The state machine and the controllers are process singletons: a sandbox of its own
// (instrumentedPackages is part of the sandbox key) gives this test fresh ones.
// Robolectric makes the manifest's receivers before the application's onCreate, and the receiver
// makes the voice-result window with the context of that moment: the app sets it on attach.
// The screen is the 1920 dp one that the layouts are drawn for.
@Config(application = PushServiceMsgReceiverTest.App.class, instrumentedPackages = "com.telledex.pushservice",
        qualifiers = "w1920dp-h1080dp")
public class PushServiceMsgReceiverTest {
    public static class App extends Application {
        @Override
        protected void attachBaseContext(Context base) {
            super.attachBaseContext(base);
            ContextUtil.setContext(this);
        }
    }

    @Test
    public void voiceVolumeUpRaisesTheVolumePauseWithNothingPlayingIsRefusedAndPlayListShowsPosters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextUtil.setContext(app);
        shadowOf(app).declareActionUnbindable("com.telledex.miscservice.MiscService");
        // As the media-center start does before the state machine runs.
        SimplePlayer.initialize();
        PSPPluginManager.getInstance().initProtocolPlugin();
        QimoHandler.getInstance().setQimoReceiver(new IQimoReceiver() {
            @Override
            public Object controlCommand(String cmd, Object... params) {
                return Boolean.TRUE;
            }
        });
        MediaCenterStateMachine.getInstance().start();
        settle();

        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        app.sendBroadcast(message(1, "{\"name\":\"volume\",\"version\":\"1\",\"type\":\"up\",\"value\":1,"
                + "\"sentence\":\"louder\"}"));
        settle();
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Another version of the same command is not run.
        app.sendBroadcast(message(2, "{\"name\":\"volume\",\"version\":\"2\",\"type\":\"up\",\"value\":1,"
                + "\"sentence\":\"louder\"}"));
        settle();
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Nothing plays: the pause is refused and the TV says so.
        app.sendBroadcast(message(3, "{\"name\":\"pause\",\"version\":\"1\",\"sentence\":\"pause it\"}"));
        settle();
        assertTrue(shownText(app).contains(app.getString(com.telledex.mediacenter.R.string.ai_command_not_support)));

        // A list of results shows the voice-result window with a poster for each.
        String poster = new java.io.File("src/test/bin/screen.png").toURI().toString();
        app.sendBroadcast(message(4, "{\"name\":\"playList\",\"version\":\"1\",\"sentence\":\"cartoons\","
                + "\"videoItems\":[{\"aid\":\"101\",\"title\":\"First\",\"albumHImage\":\"" + poster + "\"},"
                + "{\"aid\":\"102\",\"title\":\"Second\",\"albumHImage\":\"" + poster + "\"}]}"));
        settle();
        Dialog window = ShadowDialog.getLatestDialog();
        assertTrue(window.isShowing());
        ViewPager pager = window.findViewById(com.telledex.mediacenter.R.id.idVideoListWindowViewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(shownText(app), shownText(app).contains("First\n") && shownText(app).contains("Second\n"));
        // the second poster stands on screen beside the first, its title under it
        View second = pager.findViewWithTag(1);
        View image = second.findViewById(com.telledex.mediacenter.R.id.idPosterViewPoster);
        int[] at = new int[2];
        image.getLocationOnScreen(at);
        int[] title = new int[2];
        second.findViewById(com.telledex.mediacenter.R.id.idPosterViewTitle).getLocationOnScreen(title);
        assertTrue(at[0] + image.getWidth() <= app.getResources().getDisplayMetrics().widthPixels);
        assertEquals(at[1] + image.getHeight(), title[1]);
    }

    @Test
    public void nextPageOfSixPostersShowsTheSixth() {
        VideoListWindow window = new VideoListWindow(RuntimeEnvironment.getApplication());
        List<PosterInfo> posters = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            posters.add(new PosterInfo());
        }
        window.show();
        window.updatePosterList(posters);
        shadowOf(Looper.getMainLooper()).idle();
        window.scrollRight();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = ShadowDialog.getLatestDialog().findViewById(com.telledex.mediacenter.R.id.idVideoListWindowViewPager);
        assertEquals(5, pager.getCurrentItem());
    }

    private static Intent message(long id, String json) {
        return new Intent("com.iqiyi.sdk.android.pushservice.action.MESSAGE")
                .putExtra("message", json).putExtra("appid", (int) PushServiceConsts.APPID).putExtra("msg_id", id);
    }

    private static String shownText(Application app) {
        StringBuilder text = new StringBuilder();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            collect(v, text);
        }
        return text.toString();
    }

    private static void collect(View v, StringBuilder text) {
        if (v instanceof TextView) {
            text.append(((TextView) v).getText()).append('\n');
        } else if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), text);
        }
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
