package com.telledex.multiscreen.pushscreen.qimo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.landerel.qimo.IQimoReceiver;
import com.telledex.android.hideapi.SystemProperties;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.mediaservice.MediaService;
import com.telledex.mediaservice.MediaService.Cmd;
import com.telledex.mediaservice.MediaService.Node;
import com.telledex.multiscreen.pushscreen.PSPPluginManager;
import com.telledex.multiscreen.service.MediaManager;
import com.telledex.multiscreen.service.MultiScreenService;
import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.testing.RealSleepSystemClock;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The phone's JSON commands, as the push-screen plugin hands them to QimoMessageListener, carried
 * out by LandeRelMSListener on the controllers, the state machine and the device, with the reply
 * that goes back to the phone. The player node is a recording module on MediaService's interface
 * that answers as the video module does.
 */
@RunWith(RobolectricTestRunner.class)
// The state machines and the handlers are process singletons: a sandbox of its own
// (instrumentedPackages is part of the sandbox key) gives this test fresh ones. The hardware
// controller starts the traffic monitor, a background loop that sleeps between rounds.
@Config(application = Application.class, instrumentedPackages = "com.telledex.multiscreen.pushscreen.qimo",
        shadows = RealSleepSystemClock.class)
public class QimoMessageListenerTest {
    private final List<String> toPlayer = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> toPhone = Collections.synchronizedList(new ArrayList<String>());
    private volatile MediaInfo fetched;

    private QimoMessageListener listener() {
        // As PSPPluginManager joins them for the plugin.
        QimoMessageListener listener = new QimoMessageListener();
        listener.setOnQimoListener(new LandeRelMSListener());
        return listener;
    }

    private static JsonObject send(QimoMessageListener listener, String msg) {
        StringBuffer reply = new StringBuffer();
        listener.onReceiveSendMessage(QimoMessageListener.PRIVATE_INSTANCE_ID, msg, reply);
        return new JsonParser().parse(reply.toString()).getAsJsonObject();
    }

    @Test
    public void pushedVideoPlaysAndSeekVolumeRenameAndHardwareInfoAreAnswered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextUtil.setContext(app);
        shadowOf(app).declareActionUnbindable("com.telledex.miscservice.MiscService");
        // As the media-center start does before it starts MultiScreenService.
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
                if (cmd == Cmd.PLY_UPDATE_CONFIG || cmd == Cmd.PLY_GET_POSITION_RQST) return; // the state machine's position timer
                toPlayer.add(Cmd.nameOf(cmd) + (cmd == Cmd.PLY_SEEK_RQST ? " " + arg1 : ""));
                switch (cmd) {
                    case Cmd.PLY_BOOT_RQST:
                        player.sendCmd(src, Cmd.PLY_LAUNCH_EVNT, 0, null);
                        break;
                    case Cmd.PLY_START_RQST:
                        player.fetchMediaFrom(Node.ActiveSource(), (int) arg1, MediaManager.FetchMode.HEAD.ordinal());
                        fetched = player.getMedia();
                        player.sendCmd(src, Cmd.PLY_PREPARE_EVNT, 0, null);
                        break;
                }
            }
        });
        player.connect();
        // Starts the state machines and gives the hardware controller its service.
        Robolectric.buildService(MultiScreenService.class).create();
        settle();
        QimoMessageListener listener = listener();

        JsonObject reply = send(listener, "{\"type\":\"control\",\"control\":\"pushvideo\",\"value\":{"
                + "\"aid\":\"202861101\",\"tvid\":\"1234567800\",\"title\":\"clip\",\"session\":\"s1\",\"key\":\"k1\","
                + "\"source\":\"other\",\"history\":\"1200\"}}");
        settle();
        assertEquals("true", reply.getAsJsonObject("value").get("result").getAsString());
        assertEquals("s1", reply.getAsJsonObject("value").get("session").getAsString());
        assertEquals("[PLY_BOOT_RQST, PLY_START_RQST]", toPlayer.toString());
        assertEquals("1234567800", fetched.qiyiInfo.tvId);
        assertEquals(1200, fetched.qiyiInfo.history);

        toPlayer.clear();
        reply = send(listener, "{\"type\":\"seek\",\"value\":{\"time_stamp\":\"90000\"}}");
        settle();
        assertEquals("90000", reply.getAsJsonObject("value").get("time_stamp").getAsString());
        assertTrue(toPlayer.toString(), toPlayer.contains("PLY_SEEK_RQST 90000"));

        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        reply = send(listener, "{\"type\":\"setvolume\",\"value\":{\"volume\":\"100\"}}");
        settle();
        assertEquals("true", reply.getAsJsonObject("value").get("result").getAsString());
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));

        reply = send(listener, "{\"type\":\"gettvguohwinfo\",\"value\":{}}");
        assertEquals("true", reply.getAsJsonObject("value").get("result").getAsString());
        assertTrue(reply.getAsJsonObject("value").has("sn"));

        reply = send(listener, "{\"type\":\"rename\",\"value\":{\"new_name\":\"Living room\"}}");
        assertEquals("true", reply.getAsJsonObject("value").get("result").getAsString());
        assertEquals("Living room", DeviceUtils.getDeviceName());
        Intent renamed = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.telledex.dongle.rename", renamed.getAction());
        assertEquals("Living room", renamed.getStringExtra("device_name"));
    }

    @Test
    public void unknownCommandsEmptyValuesAndTextAreAnsweredAsFailures() {
        ContextUtil.setContext(RuntimeEnvironment.getApplication());
        QimoMessageListener listener = listener();

        JsonObject reply = send(listener, "{\"type\":\"nosuchcommand\",\"value\":{\"volume\":\"10\"}}");
        assertEquals("unknown", reply.get("control").getAsString());
        assertEquals("false", reply.getAsJsonObject("value").get("result").getAsString());

        reply = send(listener, "{\"type\":\"seek\",\"value\":{}}");
        assertEquals("false", reply.getAsJsonObject("value").get("result").getAsString());
        // A video push without the album and video ids is refused before anything starts.
        reply = send(listener, "{\"type\":\"control\",\"control\":\"pushvideo\",\"value\":{}}");
        assertEquals("false", reply.getAsJsonObject("value").get("result").getAsString());

        reply = send(listener, "seek 90000");
        assertEquals("unknown", reply.get("control").getAsString());
    }

    @Test
    public void switchToWifiTakesAnEightCharacterPasswordAndASoundEffectIsReportedDone() {
        ContextUtil.setContext(RuntimeEnvironment.getApplication());
        SystemProperties.set("persist.sys.landerel.opermode", "2");
        QimoMessageListener listener = listener();
        JsonObject reply = send(listener, "{\"type\":\"changeoperationmode\",\"value\":{\"operation_mode\":\"wifi\","
                + "\"ssid\":\"Home\",\"password\":\"12345678\"}}");
        assertEquals("true", reply.getAsJsonObject("value").get("result").getAsString());
        reply = send(listener, "{\"type\":\"se\",\"value\":{\"e1\":\"2\"}}");
        assertEquals("true", reply.getAsJsonObject("value").get("result").getAsString());
    }

    @Test
    public void debugModeFromThePhoneShowsTheOverlayAndAPushedCommandAddsALine() throws Exception {
        ContextUtil.setContext(RuntimeEnvironment.getApplication());
        QimoMessageListener listener = listener();
        send(listener, "{\"type\":\"startdebugmode\",\"value\":{}}");
        settle();
        send(listener, "{\"type\":\"sync\",\"control\":\"action\",\"value\":{}}");
        settle();
        TextView info = ShadowDialog.getLatestDialog().findViewById(com.telledex.mediacenter.R.id.idDebugQimoInfo);
        assertTrue(info.getText().toString(), info.getText().toString().endsWith(": ON KEY --> back\n"));
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
