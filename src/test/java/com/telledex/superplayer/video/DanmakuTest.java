package com.telledex.superplayer.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telledex.utils.ContextUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Bullet comments: the fetched comment file parsed, and the comments due at the play position drawn in time order. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DanmakuTest {
    private static final String COMMENTS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><i>"
            + "<d p=\"4.5,1,25,16777215\">c</d>"
            + "<d p=\"1.0,1,25,16711680\">a</d>"
            + "<d p=\"6.0,1,25,16777215\">d</d>"
            + "<d p=\"0.05,1,25,16777215\">z</d>"
            + "<d p=\"3.0,1,25,65280\">b</d>"
            + "</i>";

    @Test
    public void commentsAreParsedAndShownInTimeOrder() throws Exception {
        ContextUtil.setContext(RuntimeEnvironment.getApplication());
        final String[] asked = new String[2];
        final boolean[] hasContent = new boolean[1];
        final CountDownLatch prepared = new CountDownLatch(1);
        final CountDownLatch playing = new CountDownLatch(1);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container, new ViewGroup.LayoutParams(1280, 720));

        // the calls VideoModule makes for a pushed video with comments
        DFMController danmaku = new DFMController(activity, new DanmakuController.Callback() {
            @Override
            public void onPrepared(boolean has) {
                hasContent[0] = has;
                prepared.countDown();
            }

            @Override
            public void onPlaying() {
                playing.countDown();
            }
        }, new DFMController.DanmakuContentFetcher() {
            @Override
            public String getDanmaku(String webUrl, String source, String cookie) {
                asked[0] = webUrl;
                asked[1] = source;
                return COMMENTS;
            }
        });
        danmaku.setDanmuSwitch(true);
        danmaku.initialize();
        danmaku.setContainter(container);
        danmaku.prepare("http://127.0.0.1/video/1", "bilibili", null);
        assertTrue(prepared.await(10, TimeUnit.SECONDS));
        assertEquals("http://127.0.0.1/video/1", asked[0]);
        assertEquals("bilibili", asked[1]);
        assertTrue(hasContent[0]);

        danmaku.show(false);
        danmaku.start(0);
        assertTrue(playing.await(10, TimeUnit.SECONDS));
        // the comment clock runs with the play time: 5 s on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));

        View view = waitForChild(container);
        final List<String> drawn = new ArrayList<String>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                if (paint.getStyle() == Paint.Style.FILL) {
                    drawn.add(text);
                }
            }
        };
        view.draw(canvas);
        // the one before the start position (within its 100 ms filter) and the one still to come are not shown
        assertEquals(Arrays.asList("a", "b", "c"), drawn);

        danmaku.destory();
    }

    private static View waitForChild(FrameLayout container) throws InterruptedException {
        for (int i = 0; i < 100 && container.getChildCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, container.getChildCount());
        return container.getChildAt(0);
    }
}
