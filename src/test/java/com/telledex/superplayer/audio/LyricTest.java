package com.telledex.superplayer.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.telledex.mediaservice.MediaInfo;
import com.telledex.mediaservice.MediaService;
import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.superplayer.SuperPlayerService;
import com.telledex.superplayerui.audio.lyric.LyricView;
import com.telledex.superplayerui.audio.lyric.SubtitleProgressGetter;
import com.telledex.tvguotools.util.StateProperties;
import com.telledex.utils.ContextUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

/** The music screen's lyrics: LRC text decoded, and the lyric view's current line following the play position. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LyricTest {
    private static final String LRC = "[ti:Song]\n[ar:Singer]\n[offset:0]\n"
            + "[00:01.00]one\n[00:03.50][00:07.00]three and seven\n[00:05]five\n[00:09.00]\n";

    @Test
    public void decodedLinesAreInTimeOrderAndTheCurrentLineFollowsThePosition() throws Exception {
        ContextUtil.setContext(RuntimeEnvironment.getApplication());
        Lyric lyric = decode(LRC);
        assertEquals("Song", lyric.getTi());
        assertEquals("Singer", lyric.getAr());
        // a line of two time tags stands at both times; a line of tags alone adds nothing
        assertEquals(4, lyric.getLyricItemsCount());
        long[] times = {1000, 3500, 5000, 7000};
        String[] texts = {"one", "three and seven", "five", "three and seven"};
        for (int i = 0; i < 4; i++) {
            assertEquals(times[i], lyric.getLyricItem(i).getStartTime());
            assertEquals(texts[i], lyric.getLyricItem(i).getContent());
        }

        final long[] position = {0};
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LyricView view = new LyricView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(800, 600));
        shadowOf(Looper.getMainLooper()).idle();
        view.setSubtitleProgressGetter(new SubtitleProgressGetter() {
            @Override
            public long getPlayProgress() {
                return position[0];
            }
        });
        view.setLyric(lyric);
        view.start();
        assertEquals(0, current(view));

        position[0] = 4000;
        frames(view);
        assertEquals(1, current(view));
        position[0] = 7200;
        frames(view);
        assertEquals(3, current(view));
        position[0] = 1200;
        frames(view);
        assertEquals(0, current(view));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aViewMadeInCodeDrawsItsTextVisibly() {
        ContextUtil.setContext(RuntimeEnvironment.getApplication());
        LyricView view = new LyricView(RuntimeEnvironment.getApplication());
        view.layout(0, 0, 800, 600);
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[800 * 600];
        bitmap.getPixels(pixels, 0, 800, 0, 0, 800, 600);
        boolean lit = false;
        for (int p : pixels) {
            lit |= Color.red(p) > 0x40; // the text is grey on a black shadow
        }
        assertTrue(lit);
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aQPlayLyricIsShownAndCachedAndTheNextSongPlays() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ContextUtil.setContext(app);
        SimplePlayer.initialize();
        final Uri song = Uri.fromFile(tmp.newFile("song.mp3"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, song), new ShadowMediaPlayer.MediaInfo(200000, 0));
        SuperPlayerService service = Robolectric.buildService(SuperPlayerService.class).create().get();
        StateProperties prop = ((SuperPlayerService.SPService) service.onBind(null)).getProp();
        // The media center's side: a QPlay song by its id, as a phone pushed it.
        final String[] songId = {"1001"};
        MediaService source = new MediaService(app, MediaService.Node.SRC_STATEMACHINE);
        source.setContentCallback(new MediaService.ContentCallback() {
            @Override
            public MediaInfo fetchMedia(int nodeId, int key, int order) {
                MediaInfo info = new MediaInfo(MediaInfo.MEDIA_TYPE_AUDIO, MediaInfo.RESOURCE_TYPE_DLNA);
                info.musicInfo.uri = song.toString();
                info.musicInfo.name = "Song " + songId[0];
                info.musicInfo.songId = songId[0];
                info.musicInfo.source = "tencent";
                return info;
            }
        });
        source.connect();
        source.sendCmd(MediaService.Node.PLY_MUSIC, MediaService.Cmd.PLY_BOOT_RQST, 0,
                new MediaService.BootPlayerBundle("Song", false, "qplay", 0));
        // a lyric that comes before any song has started is left, and the song still plays
        source.sendCmd(MediaService.Node.PLY_MUSIC, MediaService.Cmd.PLY_UPDATE_QPLAY_LYRIC, 0, "1001#" + LRC);
        source.sendCmd(MediaService.Node.PLY_MUSIC, MediaService.Cmd.PLY_START_RQST, 1, null);
        await(prop, "a_title", "Song 1001");
        source.sendCmd(MediaService.Node.PLY_MUSIC, MediaService.Cmd.PLY_UPDATE_QPLAY_LYRIC, 0, "1001#" + LRC);
        awaitLyric(prop);

        songId[0] = "1002";
        source.sendCmd(MediaService.Node.PLY_MUSIC, MediaService.Cmd.PLY_START_RQST, 2, null);
        await(prop, "a_title", "Song 1002");
        assertNull(prop.get("a_lyric"));
        // The first song again: its lyric comes from the cache (no lyric server answers here).
        songId[0] = "1001";
        source.sendCmd(MediaService.Node.PLY_MUSIC, MediaService.Cmd.PLY_START_RQST, 3, null);
        await(prop, "a_title", "Song 1001");
        awaitLyric(prop);
        assertEquals("Song", ((Lyric) prop.get("a_lyric")).getTi());
    }

    private static void await(StateProperties prop, String name, Object value) throws InterruptedException {
        for (int i = 0; i < 100 && !value.equals(prop.get(name)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(value, prop.get(name));
    }

    /** The lyric is decoded and set on the music screen's property; a QPlay song's load waits 10 s. */
    private static void awaitLyric(StateProperties prop) throws InterruptedException {
        for (int i = 0; i < 300 && prop.get("a_lyric") == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNotNull(prop.get("a_lyric"));
    }

    @Test
    public void aBadOffsetFailsTheDecode() throws Exception {
        final AtomicReference<String> result = new AtomicReference<String>();
        LyricDecoder decoder = new LyricDecoder();
        decoder.setLyricDecodeListener(new LyricDecoder.LyricDecodeListener() {
            public void onDecodeStart() {
            }

            public void onDecodeSuccess(Lyric lyric) {
                result.set("success");
            }

            public void onDecodeFailed() {
                result.set("failed");
            }
        });
        decoder.decode("[offset:soon]\n[00:01.00]one\n");
        await(result);
        assertEquals("failed", result.get());
    }

    private static Lyric decode(String text) throws Exception {
        final AtomicReference<Lyric> result = new AtomicReference<Lyric>();
        LyricDecoder decoder = new LyricDecoder();
        decoder.setLyricDecodeListener(new LyricDecoder.LyricDecodeListener() {
            public void onDecodeStart() {
            }

            public void onDecodeSuccess(Lyric lyric) {
                result.set(lyric);
            }

            public void onDecodeFailed() {
            }
        });
        decoder.decode(text);
        await(result);
        assertNotNull(result.get());
        return result.get();
    }

    private static void await(AtomicReference<?> ref) throws InterruptedException {
        for (int i = 0; i < 200 && ref.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the refresh poll and the scroll animation run, drawing frames as a window would. */
    private static void frames(LyricView view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            view.draw(canvas);
        }
    }

    private static int current(LyricView view) throws Exception {
        Field f = LyricView.class.getDeclaredField("currentPosition");
        f.setAccessible(true);
        return f.getInt(view);
    }
}
