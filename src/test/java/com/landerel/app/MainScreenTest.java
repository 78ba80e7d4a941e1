package com.landerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewRootImpl;
import android.widget.TextView;

import com.landerel.app.guide.MainActivity;
import com.landerel.app.utils.SharePreferenceUtils;
import com.landerel.app.widget.infinitegallery.InfiniteGallery;
import com.telledex.utils.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The home screen, opened directly (the splash opens it only past the signature check): the
 * device name and the gallery of the operation data; on first launch the intro item alone, then
 * the hot pictures; a rename broadcast reaches the name through the state receiver; the D-pad
 * moves from the gallery to the user guide and to settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class MainScreenTest {

    @Test
    public void mainShowsTheNameAndTheGalleryAndFollowsARename() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 250 && !TvApplicationLike.getInstance().isOperationDataLoaded(); i++) {
            Thread.sleep(20);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView name = (TextView) main.findViewById(R.id.tv_landerel_name);
        InfiniteGallery gallery = (InfiniteGallery) main.findViewById(R.id.gallery_introduction);
        assertEquals(app.getString(R.string.default_landerel_name), name.getText().toString());
        assertEquals(1, gallery.getItemCount());

        // past the first launch (the intro video seen) the hot pictures replace the intro item
        SharePreferenceUtils.setFirstLaunch(app, false);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, gallery.getItemCount());

        DeviceUtils.setDeviceName("Study");
        app.sendBroadcast(new Intent("com.telledex.dongle.rename"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Study", name.getText().toString());
    }

    @Test
    public void theDpadReachesTheUserGuideAndSettings() throws Exception {
        for (int i = 0; i < 250 && !TvApplicationLike.getInstance().isOperationDataLoaded(); i++) {
            Thread.sleep(20);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idle();
        // the focus starts on the gallery; down goes to the buttons below it
        assertTrue(main.findViewById(R.id.gallery_introduction).isFocused());
        press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        press(main, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(main.findViewById(R.id.btn_user_guide).isFocused());
        press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(main.findViewById(R.id.btn_setting).isFocused());
    }

    @Test
    public void firstLaunchWithoutOperationDataShowsAnEmptyGallery() throws Exception {
        for (int i = 0; i < 250 && !TvApplicationLike.getInstance().isOperationDataLoaded(); i++) {
            Thread.sleep(20);
        }
        TvApplicationLike.getInstance().setOperationData(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        InfiniteGallery gallery = (InfiniteGallery) main.findViewById(R.id.gallery_introduction);
        assertEquals(0, gallery.getItemCount());
        gallery.performClick();
    }

    /** A D-pad key as the window gets it: the screen's own key handling, then the focus search. */
    static void press(Activity screen, int keyCode) {
        ViewRootImpl root = screen.getWindow().getDecorView().getViewRootImpl();
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
