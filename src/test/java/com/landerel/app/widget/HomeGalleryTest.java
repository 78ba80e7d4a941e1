package com.landerel.app.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.landerel.app.R;
import com.landerel.app.guide.gallery.GalleryLayoutAnimatorManager;
import com.landerel.app.guide.gallery.ViewPadding;
import com.landerel.app.guide.gallery.ViewSize;
import com.landerel.app.widget.infinitegallery.InfiniteGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The home screen's gallery: a ring of five pages over the items, the centred one marked by the indicator. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w1280dp-h720dp")
public class HomeGalleryTest {

    @Test
    public void movingRightRecentresTheNextItemAndRecyclesTheFarPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = LayoutInflater.from(activity).inflate(R.layout.layout_main, null);
        activity.setContentView(root);
        InfiniteGallery gallery = (InfiniteGallery) root.findViewById(R.id.gallery_introduction);
        CircleIndicator indicator = (CircleIndicator) root.findViewById(R.id.ci_introduction);

        final Map<View, Integer> bound = new HashMap<View, Integer>();
        gallery.setGalleryViewFactory(new InfiniteGallery.GalleryViewFactory() {
            @Override
            public View createView() {
                return new PagerImageView(activity);
            }

            @Override
            public void bindView(int dataPosition, View view) {
                bound.put(view, dataPosition);
            }
        });
        gallery.setLayoutManager(new GalleryLayoutAnimatorManager(new ViewSize(200, 300), new ViewSize(770, 365),
                new ViewSize(620, 300), new ViewPadding(20, 0, 20, 32), new ViewPadding(10, 0, 0, 23),
                new ViewPadding(0, 0, 10, 23), -4));
        gallery.setItemCount(3);
        indicator.setInfiniteGallery(gallery);
        shadowOf(Looper.getMainLooper()).idle();

        // five pages show items 1, 2, 0, 1, 2; the centre shows item 0
        assertEquals(5, gallery.getChildCount());
        assertEquals(0, gallery.getCurrentCenterDataPosition());
        assertEquals(3, indicator.getChildCount());
        assertEquals(R.drawable.indicator_selected, shadowOf(indicator.getChildAt(0).getBackground()).getCreatedFromResId());

        bound.clear();
        gallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        gallery.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(1, gallery.getCurrentCenterDataPosition());
        assertEquals(R.drawable.indicator_selected, shadowOf(indicator.getChildAt(1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.indicator_normal, shadowOf(indicator.getChildAt(0).getBackground()).getCreatedFromResId());
        // the page that fell off the left (item 1) comes back as the right preload with item 0
        assertEquals(1, bound.size());
        assertEquals(Integer.valueOf(0), bound.values().iterator().next());
    }
}
