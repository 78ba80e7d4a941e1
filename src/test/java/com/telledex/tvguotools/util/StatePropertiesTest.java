package com.telledex.tvguotools.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.telledex.tvguotools.util.StateProperties.PropObserver.AllowDuplicate;
import com.telledex.tvguotools.util.StateProperties.PropObserver.BindProp;
import com.telledex.tvguotools.util.StateProperties.PropObserver.InMainThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StatePropertiesTest {

    static class Recorder implements StateProperties.PropObserver {
        final List<String> calls = new ArrayList<String>();

        @BindProp("v_title")
        public void onTitle(String newValue) {
            calls.add("title " + newValue);
        }

        @BindProp("v_qr_login_fail")
        public void onTitle(Boolean newValue) {
            calls.add("login failed " + newValue);
        }

        @BindProp("v_play_speed")
        public void onSpeed(String oldValue, String newValue) {
            calls.add("speed " + oldValue + "->" + newValue);
        }

        @AllowDuplicate
        @BindProp("v_position")
        public void onPosition(Long newValue) {
            calls.add("position " + newValue);
        }

        @InMainThread
        @BindProp("work_mode")
        public void onWorkMode(String newValue) {
            calls.add("mode " + newValue + " main=" + (Looper.myLooper() == Looper.getMainLooper()));
        }
    }

    @Test
    public void setCallsBoundMethodsWithOldAndNewAndDropsDuplicatesUnlessAllowed() {
        StateProperties prop = new StateProperties("test");
        Recorder recorder = new Recorder();
        prop.addObserver(recorder);
        prop.addObserver(recorder);

        prop.set("v_title", "a");
        prop.set("v_title", "a");
        prop.set("v_qr_login_fail", true);
        prop.set("v_play_speed", "1");
        prop.setSilently("v_play_speed", "2");
        prop.set("v_play_speed", "1.5");
        prop.set("v_position", 5L);
        prop.set("v_position", 5L);
        prop.notify("v_title", "a");
        prop.notify("v_title", "b");
        prop.removeObserver(recorder);
        prop.set("v_title", "c");

        assertEquals(Arrays.asList("title a", "login failed true", "speed null->1", "speed 2->1.5", "position 5",
                "position 5", "title a", "title b"), recorder.calls);
        assertEquals("c", prop.getString("v_title", null));
        assertEquals(5, prop.getInt("v_position", -1));
        assertEquals(-1L, prop.getLong("v_title", -1));
    }

    @Test
    public void inMainThreadMethodsRunOnTheMainLooper() throws Exception {
        final StateProperties prop = new StateProperties("test");
        Recorder recorder = new Recorder();
        prop.addObserver(recorder);

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                prop.set("work_mode", "VIDEO");
            }
        });
        worker.start();
        worker.join();
        assertEquals(0, recorder.calls.size());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("mode VIDEO main=true"), recorder.calls);
    }
}
