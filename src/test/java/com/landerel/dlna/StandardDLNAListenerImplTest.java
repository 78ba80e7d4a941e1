package com.landerel.dlna;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.iqiyi.android.dlna.sdk.mediarenderer.DlnaMediaModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A phone's Stop and Play on pushed media, as the host's player hears them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StandardDLNAListenerImplTest {
    private final List<String> player = new ArrayList<String>();
    private final StandardDLNAListenerImpl listener = new StandardDLNAListenerImpl();

    @Before
    public void setUp() {
        StandardDLNAListenerImpl.setDLNAController(new IDLNAController() {
            @Override
            public Object controlCommand(String cmd, Object... params) {
                if (!cmd.equals("getMediaSource")) player.add(cmd);
                return null;
            }
        });
    }

    @Test
    public void playAfterTheStoppedPlayerExitedLaunchesItAgain() {
        listener.SetAVTransportURI(0, "http://127.0.0.1:9/v.mp4", new DlnaMediaModel());
        listener.Stop(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        listener.Play(0, "1");
        assertEquals("[launchVideoPlayer, exitPlayer, launchVideoPlayer]", player.toString());
    }

    @Test
    public void playRightAfterStopKeepsThePlayerOfANewMediaType() {
        listener.SetAVTransportURI(0, "http://127.0.0.1:9/a.mp3", new DlnaMediaModel());
        listener.SetAVTransportURI(0, "http://127.0.0.1:9/v.mp4", new DlnaMediaModel());
        listener.Stop(0);
        listener.Play(0, "1");
        assertEquals("[launchAudioPlayer, launchVideoPlayer, resume]", player.toString());
    }
}
