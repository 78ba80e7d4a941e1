package com.telledex.miscservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.miscservice.aidl.ICallback;
import com.telledex.miscservice.aidl.IMiscService;
import com.telledex.miscservice.daemon.TimeManager;
import com.telledex.miscservice.dongle.SysEventReceiver;
import com.telledex.miscservice.pingback.PingbackControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The misc service's jobs against the cloud hosts (a server on 127.0.0.1). */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class MiscJobsTest {
    private static final String LOG_PATH = "/log/upload";

    @Test
    public void timeSyncTakesTheServerTimeOnAnUnactivatedDevice() throws Exception {
        MiscTestHosts.start();
        MiscTestHosts.answer("/tvg/sysTime", "{\"code\":\"C000\",\"data\":{\"sysTime\":1767225600000}}");
        SystemProperties.set("ubootenv.var.bdstatus", "verified");

        TimeManager.getInstance().getTime();

        long end = System.currentTimeMillis() + 10000;
        while (!"1767225600000".equals(SystemProperties.get(TimeManager.DEVICE_VERIFY_TIME))
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // the 7-day activation counts from the server's time
        assertEquals("1767225600000", SystemProperties.get(TimeManager.DEVICE_VERIFY_TIME));
        assertTrue(MiscTestHosts.await("/tvg/sysTime", 1000).uri.contains("v="));
    }

    @Test
    public void crashBroadcastUploadsAGzipLog() throws Exception {
        String host = MiscTestHosts.start();
        MiscTestHosts.replaceDomains(host, "msg.pingback.example");
        MiscTestHosts.answer(LOG_PATH, "{\"code\":\"A00000\"}");
        Application app = RuntimeEnvironment.getApplication();

        app.sendBroadcast(new Intent(SysEventReceiver.ACTION_TVOS_CRASH).setClass(app, SysEventReceiver.class)
                .putExtra("type", 1).putExtra("reason", "died"));
        shadowOf(Looper.getMainLooper()).idle();

        MiscTestHosts.Request upload = MiscTestHosts.await(LOG_PATH, 15000);
        assertNotNull(upload);
        assertEquals("gzip", upload.headers.get("Content-encoding").get(0));
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(upload.body));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        String log = out.toString("UTF-8");
        assertTrue(log, log.contains("\"crash\""));
        assertTrue(log, log.contains("com.telledex.mediacenter"));
    }

    @Test
    public void galleryInfoAnswersFromTheStoredConfig() throws Exception {
        MiscTestHosts.start();
        MiscTestHosts.answer("/ccs/o/c/device/configs", "{\"code\":0,\"data\":[{\"code\":\"dongleBanner\",\"value\":\"1001\"}]}");
        MiscTestHosts.answer("/cms/o/ad/detail", "{\"code\":\"A00000\",\"data\":{\"last_update_time\":1700000000000,"
                + "\"elements_summary\":[{\"order\":1,\"key_value_pair\":[{\"name\":\"picture\",\"value\":\"http://127.0.0.1/a.jpg\"},"
                + "{\"name\":\"title\",\"value\":\"Autumn\"}]},{\"order\":2,\"key_value_pair\":[{\"name\":\"picture\","
                + "\"value\":\"http://127.0.0.1/b.mp4\"},{\"name\":\"title\",\"value\":\"Clip\"}]}]}}");
        IMiscService misc = IMiscService.Stub.asInterface(
                Robolectric.buildService(MiscService.class).create().get().onBind(null));

        // no config yet: the request starts the fetch, which stores the config
        String info = misc.requestService(null, MiscService.REQUEST_GALLERY_INFO, null);
        long end = System.currentTimeMillis() + 15000;
        while ("".equals(info) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            info = misc.requestService(null, MiscService.REQUEST_GALLERY_INFO, null);
        }
        // a detail that is no picture is left out, and the rest is stored
        assertTrue(info, info.contains("id: 1700000000000") && info.contains("title: Autumn") && !info.contains("Clip"));
    }

    @Test
    public void aServiceCreatedAgainStillSendsEventsToItsClients() throws Exception {
        Robolectric.buildService(MiscService.class).create().destroy();
        MiscService service = Robolectric.buildService(MiscService.class).create().get();
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
        IMiscService.Stub.asInterface(service.onBind(null)).registerCallback(new ICallback.Stub() {
            @Override
            public void onStatus(int status, String[] data) {
                events.add(status + " " + data[0]);
            }
        }, new int[]{MiscService.TYPE_MOFANG_CLOUD_CMD_EVENT});

        service.onEvents(MiscService.TYPE_MOFANG_CLOUD_CMD_EVENT, new String[]{"reboot"});
        assertEquals(MiscService.TYPE_MOFANG_CLOUD_CMD_EVENT + " reboot", events.poll(5, TimeUnit.SECONDS));
        service.onDestroy();
    }

    @Test
    public void aPingbackSentOnceTheSenderIsDestroyedDoesNotCrashTheCaller() {
        PingbackControl pingback = PingbackControl.getInstance();
        pingback.destroy();
        pingback.sendPingbackInfo("t=11&ct=destroyed");
    }

    @Test
    public void theTestBroadcastIsServedOnlyFromAnAppHoldingThePermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IMiscService misc = IMiscService.Stub.asInterface(
                Robolectric.buildService(MiscService.class).create().get().onBind(null));
        String[] shown = {"mc", "requestMcDisplay"};
        Intent test = new Intent("com.telledex.miscservice.test")
                .putExtra("type", MiscService.REQUEST_STATISTICS).putExtra("extra", "mc;notifyMcDisplay;true");

        otherApp().sendBroadcast(test);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("false", misc.requestService(null, MiscService.REQUEST_STATISTICS, shown));

        app.sendBroadcast(test);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("true", misc.requestService(null, MiscService.REQUEST_STATISTICS, shown));
    }

    /** An installed app of another key, which doesn't hold the misc service's permission. */
    public static Context otherApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        return app.createPackageContext(other.packageName, 0);
    }
}
