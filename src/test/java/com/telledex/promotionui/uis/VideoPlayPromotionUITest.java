package com.telledex.promotionui.uis;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.telledex.mediacenter.R;
import com.telledex.tvguotools.util.StateProperties;
import com.telledex.utils.ContextUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/**
 * The play promotion overlay follows the player's "user_seek" notices: the third seek within a
 * minute shows the play-speed guide, which hides itself after 6 s.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoPlayPromotionUITest {

    @Test
    public void thirdSeekWithinAMinuteShowsTheSpeedGuide() {
        Application app = RuntimeEnvironment.getApplication();
        ContextUtil.setContext(app);
        StateProperties prop = new StateProperties("PromotionProp");
        VideoPlayPromotionUI ui = new VideoPlayPromotionUI(prop);
        ui.initialize();
        View overlay = ui.createView(app);
        ImageView guide = overlay.findViewById(R.id.promotion_play_new_image);

        prop.notify("user_seek", 10000L);
        prop.notify("user_seek", 20000L);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, guide.getVisibility());

        prop.notify("user_seek", 30000L);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, guide.getVisibility());
        assertEquals(R.drawable.speed_play_guide, shadowOf(guide.getDrawable()).getCreatedFromResId());
        assertEquals(Boolean.TRUE, prop.get("video_play_promui_visibility"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, guide.getVisibility());
        assertEquals(Boolean.FALSE, prop.get("video_play_promui_visibility"));
    }
}
