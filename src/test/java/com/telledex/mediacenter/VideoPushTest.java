package com.telledex.mediacenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.landerel.qimo.IQimoReceiver;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.mediaservice.MediaService;
import com.telledex.mediaservice.MediaService.Cmd;
import com.telledex.mediaservice.MediaService.Node;
import com.telledex.multiscreen.pushscreen.PSPPluginManager;
import com.telledex.multiscreen.pushscreen.qimo.QimoHandler;
import com.telledex.multiscreen.qimo.LandeRelPlayerController;
import com.telledex.multiscreen.service.MediaManager;
import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.superplayer.SuperPlayerService;
import com.telledex.utils.ContextUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A video pushed as the protocol controllers push it goes through MediaCenterStateMachine and
 * MediaService to the video player node and its events come back. The node is a recording module
 * on MediaService's own interface that answers as the video module does.
 */
@RunWith(RobolectricTestRunner.class)
// The state machine, MediaService's node registry and the handlers are process singletons: a
// sandbox of its own (instrumentedPackages is part of the sandbox key) gives this test fresh ones.
@Config(application = Application.class, instrumentedPackages = "com.telledex.mediaservice")
public class VideoPushTest {
    private final List<String> toPlayer = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> toPhone = Collections.synchronizedList(new ArrayList<String>());
    private volatile MediaInfo fetched;

    @Test
    public void pushedVideoIsLaunchedStartedAndReleasedByThePlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextUtil.setContext(app);
        // As the media-center start does before the state machine runs.
        SimplePlayer.initialize();
        PSPPluginManager.getInstance().initProtocolPlugin();
        QimoHandler.getInstance().setQimoReceiver(new IQimoReceiver() {
            @Override
            public Object controlCommand(String cmd, Object... params) {
                toPhone.add(cmd + (params.length > 0 ? " " + params[0] : ""));
                return Boolean.TRUE;
            }
        });

        final MediaService player = new MediaService(app, Node.PLY_VIDEO);
        player.setCommandListener(new MediaService.CommandListener() {
            @Override
            public void onCmdReceived(int dest, int src, int cmd, long arg1, Object arg2) {
                // Config pushes follow the wall clock's period boundaries, not the push.
                if (cmd != Cmd.PLY_UPDATE_CONFIG) toPlayer.add(Cmd.nameOf(cmd));
                switch (cmd) {
                    case Cmd.PLY_BOOT_RQST:
                        player.sendCmd(src, Cmd.PLY_LAUNCH_EVNT, 0, null);
                        break;
                    case Cmd.PLY_START_RQST:
                        player.fetchMediaFrom(Node.ActiveSource(), (int) arg1, MediaManager.FetchMode.HEAD.ordinal());
                        fetched = player.getMedia();
                        player.sendCmd(src, Cmd.PLY_PREPARE_EVNT, 0, null);
                        break;
                    case Cmd.PLY_FINISH_RQST:
                        player.sendCmd(src, Cmd.PLY_RELEASE_EVNT, 0, null);
                        break;
                }
            }
        });
        player.connect();

        MediaCenterStateMachine sm = MediaCenterStateMachine.getInstance();
        sm.start();
        settle();

        MediaInfo media = new MediaInfo(MediaInfo.MEDIA_TYPE_VIDEO, 0);
        media.videoInfo.uri = "http://127.0.0.1:1/clip.mp4";
        media.videoInfo.name = "clip";
        LandeRelPlayerController.bootPlayer(new MediaService.BootPlayerBundle("clip", false, "other", 0));
        List<MediaInfo> list = new ArrayList<MediaInfo>();
        list.add(media);
        LandeRelPlayerController.startPlayer(new MediaManager.MediaListClip(list, 0), null, null, false, 7);
        settle();

        assertEquals("VideoPlayingState", sm.getCurStateName());
        assertEquals("[PLY_BOOT_RQST, PLY_START_RQST]", toPlayer.toString());
        assertEquals(SuperPlayerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(media, fetched);
        assertEquals(7, fetched.session);

        toPlayer.clear();
        LandeRelPlayerController.exitCurrentPlayer();
        settle();

        assertEquals("[PLY_STOP_RQST, PLY_FINISH_RQST]", toPlayer.toString());
        assertEquals("MediaCenterIdleState", sm.getCurStateName());
        // Back on the phone side: the DLNA push was told it plays, then that it stopped.
        assertEquals("onPlaying", toPhone.get(0));
        assertTrue(toPhone.contains("onStopDLNA"));
        boolean stoppedNotice = false;
        for (String s : toPhone) {
            stoppedNotice |= s.startsWith("NotifyMessage") && s.contains("\"player_state\":3");
        }
        assertTrue(stoppedNotice);
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
