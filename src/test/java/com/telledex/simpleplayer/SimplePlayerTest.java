package com.telledex.simpleplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.telledex.simpleplayer.core.PlayerState;
import com.telledex.simpleplayer.core.util.NamedParam;
import com.telledex.simpleplayer.player.AbsEnhancedPlayer;
import com.telledex.utils.ContextUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * SimplePlayer as the player service drives it: static initialize (player plugins from assets),
 * initialize(context), setMedia + start, on Robolectric's MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SimplePlayerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> mEvents = new ArrayList<String>();
    private SimplePlayer mPlayer;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ContextUtil.setContext(app);
        SimplePlayer.initialize();
        mPlayer = new SimplePlayer(Looper.getMainLooper());
        mPlayer.addListener(recorder());
        mPlayer.initialize(app);
    }

    /** Records state changes, "played", seeks and definition changes of the PlayerListener calls. */
    private PlayerListener recorder() {
        return (PlayerListener) Proxy.newProxyInstance(PlayerListener.class.getClassLoader(),
                new Class<?>[]{PlayerListener.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "onStateChanged":
                            mEvents.add(String.valueOf(args[1]));
                            break;
                        case "onMediaPlayed":
                            mEvents.add("played");
                            break;
                        case "onSeekCompleted":
                            mEvents.add("seek:" + args[0]);
                            break;
                        case "onDefinitionChanged":
                            mEvents.add("definition:" + args[0] + "->" + args[1]);
                            break;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            break;
                    }
                    return null;
                });
    }

    private Uri mediaFile(String name, int durationMs) throws Exception {
        File f = tmp.newFile(name);
        Uri uri = Uri.fromFile(f);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return uri;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsLocalFileToCompletion() throws Exception {
        Uri uri = mediaFile("song.mp3", 3000);
        assertEquals("1.0.0", SimplePlayer.getPluginVersion("LandeRelPlayer"));

        assertTrue(mPlayer.setMedia(new MediaData("audio/mpeg", uri, 0)));
        assertTrue(mPlayer.start());
        idle(100);
        assertEquals(PlayerState.PLAYING, mPlayer.getState());
        assertTrue(mPlayer.isMediaPlayed());
        assertEquals(3000, mPlayer.getDuration());
        assertEquals("SystemPlayer", mPlayer.getPlayerTag());

        idle(3500);
        assertEquals(PlayerState.COMPLETED, mPlayer.getState());
        assertTrue(mEvents.toString(), mEvents.indexOf("PREPARING") < mEvents.indexOf("PREPARED"));
        assertTrue(mEvents.toString(), mEvents.indexOf("PREPARED") < mEvents.indexOf("PLAYING"));
        assertTrue(mEvents.toString(), mEvents.indexOf("PLAYING") < mEvents.indexOf("played"));
        assertTrue(mEvents.toString(), mEvents.indexOf("played") < mEvents.indexOf("COMPLETED"));
    }

    @Test
    public void seeksAndSwitchesDefinitionAtPosition() throws Exception {
        Uri low = mediaFile("low.mp3", 60000);
        Uri high = mediaFile("high.mp3", 60000);
        AbsEnhancedPlayer.ProVideoTrackInfo highTrack = new AbsEnhancedPlayer.ProVideoTrackInfo(5, null);
        highTrack.setUri("audio/mpeg", high, 0L);
        MediaData media = new MediaData("audio/mpeg", low, 0);
        media.setExtra("track_id", 2);
        media.setExtra("videoTracks", new AbsEnhancedPlayer.ProVideoTrackInfo[]{highTrack});
        mPlayer.setMedia(media);
        mPlayer.start();
        idle(100);
        assertArrayEquals(new int[]{2, 5}, mPlayer.getSupportDefinitions());
        assertEquals(2, mPlayer.getDefinition());

        assertTrue(mPlayer.seekTo(20000));
        idle(100);
        assertTrue(mEvents.toString(), mEvents.contains("seek:20000"));

        // A relative seek is pending until the player's looper runs; seekActive() applies it at once.
        assertTrue(mPlayer.seek(5000, -1));
        assertTrue(mPlayer.getSeekedCurPosition() >= 25000);
        assertTrue(mPlayer.seekActive());
        idle(100);

        assertTrue(mPlayer.setDefinition(5));
        idle(100);
        assertEquals(5, mPlayer.getDefinition());
        assertEquals(PlayerState.PLAYING, mPlayer.getState());
        assertTrue(mEvents.toString(), mEvents.contains("definition:2->5"));
        assertTrue(mPlayer.getCurPosition() >= 25000);

        // An unknown definition is refused and playback goes on.
        assertFalse(mPlayer.setDefinition(7));
        assertEquals(PlayerState.PLAYING, mPlayer.getState());
    }

    @Test
    public void definitionChosenBeforeStartThenPlays() throws Exception {
        AbsEnhancedPlayer.ProVideoTrackInfo highTrack = new AbsEnhancedPlayer.ProVideoTrackInfo(5, null);
        highTrack.setUri("audio/mpeg", mediaFile("high.mp3", 60000), 0L);
        MediaData media = new MediaData("audio/mpeg", mediaFile("low.mp3", 60000), 0);
        media.setExtra("track_id", 2);
        media.setExtra("videoTracks", new AbsEnhancedPlayer.ProVideoTrackInfo[]{highTrack});
        mPlayer.setMedia(media);
        idle(100);
        assertTrue(mPlayer.setDefinition(5));
        idle(100);
        assertEquals(PlayerState.PREPARED, mPlayer.getState());
        assertTrue(mPlayer.start());
        idle(100);
        assertEquals(PlayerState.PLAYING, mPlayer.getState());
        assertEquals(5, mPlayer.getDefinition());
    }

    /** The video screen sets a surface colour; a texture view display then takes it without a crash. */
    @Test
    public void textureViewDisplayWithSurfaceColour() {
        EnhancedSurfaceView view = new EnhancedSurfaceView(RuntimeEnvironment.getApplication());
        view.setSurfaceColor(Color.TRANSPARENT);
        assertNotNull(view.getDisplayHolder(new NamedParam("type", "TextureView")));
        view.setSurfaceColor(Color.BLACK);
        assertEquals(1, view.getChildCount());
    }
}
