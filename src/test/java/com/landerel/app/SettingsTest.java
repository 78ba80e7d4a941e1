package com.landerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.landerel.app.setting.ChangeDeviceNameDialog;
import com.landerel.app.setting.SettingActivity;
import com.telledex.multiscreen.pushscreen.PSPPluginManager;
import com.telledex.multiscreen.qimo.LandeRelPlayerController;
import com.telledex.multiscreen.service.MultiScreenService;
import com.telledex.utils.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The settings screen with the signature check failing: the rename button and the remote-mode
 * switch are disabled. The jobs behind them are started directly: the multi-screen service (which
 * the start skips) and the rename dialog handing its choice to the screen, the switch's handler.
 * Every row shows, the version with it, and the D-pad moves through the enabled ones.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp")
public class SettingsTest {

    @Test
    public void settingsRenameTheDeviceAndSwitchTheRemoteMode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareActionUnbindable("com.telledex.miscservice.MiscService");
        // as the media-center start does past the check: the push-screen plugin, then the service
        PSPPluginManager.getInstance().initProtocolPlugin();
        Robolectric.buildService(MultiScreenService.class).create();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Button nameButton = (Button) settings.findViewById(R.id.btn_change_name);
        CompoundButton remoteSwitch = (CompoundButton) settings.findViewById(R.id.switch1);
        assertFalse(nameButton.isEnabled());
        assertFalse(remoteSwitch.isEnabled());
        assertEquals(app.getString(R.string.default_landerel_name), nameButton.getText().toString());

        ChangeDeviceNameDialog dialog = new ChangeDeviceNameDialog();
        dialog.setOnNameChangeListener(settings);
        dialog.show(settings.getFragmentManager());
        dialog.getView().findViewById(R.id.button_name2).performClick();
        String livingRoom = app.getString(R.string.livingroom_landerel);
        for (int i = 0; i < 100 && !livingRoom.equals(nameButton.getText().toString()); i++) {
            Thread.sleep(20); // the rename runs on the screen's own thread
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(livingRoom, DeviceUtils.getDeviceName());
        assertEquals(livingRoom, nameButton.getText().toString());

        settings.onCheckedChanged(remoteSwitch, true);
        assertTrue(LandeRelPlayerController.getAppRemoteMode());
        settings.onCheckedChanged(remoteSwitch, false);
        assertFalse(LandeRelPlayerController.getAppRemoteMode());
    }

    @Test
    public void everyRowShowsAndTheDpadReachesEachEnabledOne() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup()
                .windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idle();
        int[] rows = {R.id.btn_bind_window, R.id.switch1, R.id.btn_mirror_quality,
                R.id.btn_change_name, R.id.btn_check_update, R.id.btn_view_info};
        for (int id : rows) {
            View row = settings.findViewById(id);
            assertTrue(row.isShown() && row.getHeight() > 0 && row.getGlobalVisibleRect(new Rect()));
        }
        TextView version = (TextView) settings.findViewById(R.id.textView_version);
        assertEquals("Version 4.1.0.1", version.getText().toString());
        // the check fails here, so the switch, the rename and the update check are disabled
        assertTrue(settings.findViewById(R.id.btn_bind_window).isFocused());
        MainScreenTest.press(settings, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(settings.findViewById(R.id.btn_mirror_quality).isFocused());
        MainScreenTest.press(settings, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(settings.findViewById(R.id.btn_view_info).isFocused());
    }
}
