package com.telledex.miscservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TextView;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.miscservice.aidl.IMiscService;
import com.telledex.miscservice.ota.OTAManager;
import com.telledex.miscservice.ota.OTAService;
import com.telledex.miscservice.utils.CommonUtils;
import com.telledex.miscservice.utils.FileUtils;
import com.telledex.multiscreen.util.WebPluginManager;
import com.telledex.testing.RealSleepSystemClock;
import com.telledex.tvguopal.LanderelPal;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Calendar;
import java.util.Scanner;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The misc service app's start: boot broadcast, MiscService bound, requests answered through the
 * AIDL. The media center's web plugin starts MobileNetworkInfoHelper's traffic monitor, whose sleep
 * loop waits for real (RealSleepSystemClock).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, shadows = RealSleepSystemClock.class)
public class MiscServiceTest {
    private Object mOldBoard;
    private Object mOldFeatures;

    /** The device is a 4G dongle: the hardware layer answers as the 4G board. */
    @Before
    public void fourGDongle() throws Exception {
        MiscTestHosts.replaceDomains(MiscTestHosts.start(), "msg.pingback.example");
        Field board = LanderelPal.class.getDeclaredField("landerel");
        board.setAccessible(true);
        mOldBoard = board.get(LanderelPal.getInstance());
        Constructor<?> c = Class.forName("com.telledex.tvguopal.Landerel4g").getDeclaredConstructor();
        c.setAccessible(true);
        board.set(LanderelPal.getInstance(), c.newInstance());
        Field features = LandeRelFeatureUtils.class.getDeclaredField("mInstance");
        features.setAccessible(true);
        mOldFeatures = features.get(null);
        features.set(null, null);
    }

    @After
    public void restoreBoard() throws Exception {
        Field board = LanderelPal.class.getDeclaredField("landerel");
        board.setAccessible(true);
        board.set(LanderelPal.getInstance(), mOldBoard);
        Field features = LandeRelFeatureUtils.class.getDeclaredField("mInstance");
        features.setAccessible(true);
        features.set(null, mOldFeatures);
    }

    @Test
    public void bootStartsTheServiceAndRequestsAreAnswered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CommonUtil.setDeviceRegistered(true);
        // a firmware update is downloaded and verified, not installed yet
        SystemProperties.set("sys.supdater.md5sum", "success");
        SystemProperties.set("sys.rom.avail.version", "42200400");
        FileUtils.initFolder(CommonUtils.getMiscDir());
        FileUtils.str2File(CommonUtils.getMiscDir() + File.separator + "updateinfo.txt", "faster start");

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootCompleteReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        while (start != null && !MiscService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(app).getNextStartedService(); // the media center's own services come first
        }
        assertEquals(MiscService.class.getName(), start.getComponent().getClassName());

        MiscService service = Robolectric.buildService(MiscService.class, start).create().get();
        IMiscService misc = bindHelper(service);

        // OTA version: OTAManager has OTAService check it, and the answer reaches the helper
        MiscServiceHelper.getInstance().checkOta();
        Intent check = null;
        long end = System.currentTimeMillis() + 10000;
        while ((check == null || !"com.telledex.miscservice.ota.OTAService".equals(check.getAction()))
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            check = shadowOf(app).getNextStartedService(); // started on OTAManager's thread
        }
        Robolectric.buildService(OTAService.class, check).create().startCommand(0, 1);
        while (MiscServiceHelper.getInstance().getOta() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        String[] ota = MiscServiceHelper.getInstance().getOta();
        assertNotNull(ota);
        assertEquals("faster start", ota[0]);
        assertEquals("42200400", ota[1]);

        // zoom: the rate is kept within 80..100 and shown in the zoom dialog
        misc.requestService(null, MiscService.REQUEST_SET_RATE, new String[]{"120"});
        assertEquals("100", misc.requestService(null, MiscService.REQUEST_GET_RATE, null));
        misc.requestService(null, MiscService.REQUEST_SET_RATE, new String[]{"90"});
        assertEquals("90", misc.requestService(null, MiscService.REQUEST_GET_RATE, null));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog zoom = ShadowDialog.getLatestDialog();
        assertTrue(zoom instanceof com.telledex.miscservice.ui.ZoomDialog);
        assertEquals("90%", ((TextView) zoom.findViewById(R.id.zoom_rate)).getText().toString());

        // 4G traffic: the monitor's day and month records of all devices
        end = System.currentTimeMillis() + 5000;
        while (!"true".equals(misc.requestService(null, MiscService.REQUEST_IS_MOBILE_TRAFFIC_WORKING, null))
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        String traffic = misc.requestService(null, MiscService.REQUEST_GET_MOBILE_TRAFFIC, new String[]{null, null});
        String[] records = traffic.split("&&");
        assertEquals(traffic, 2, records.length);
        for (String r : records) {
            assertEquals(r, 8, r.split("\\|\\|", -1).length);
        }
        service.onDestroy();
    }

    @Test
    public void webCommandsOfThe4GBoardReachTheCommandDisposer() throws Exception {
        IMiscService misc = bindHelper(Robolectric.buildService(MiscService.class).create().get());
        SystemProperties.set("persist.sys.4g.state", "disable");

        WebPluginManager.instance().init();
        String url = WebPluginManager.instance().getServerUrl("0"); // the LTE server
        assertNotNull(url);
        assertEquals("false", new JSONObject(get(url + "getInfo")).getString("mobileDataSwitch"));
        assertEquals("0", misc.requestService(null, MiscService.REQUEST_GET_CLEAR_TRAFFIC_TIME, null));
        assertEquals("", get(url + "clearTraffic"));
        assertTrue(Long.parseLong(misc.requestService(null, MiscService.REQUEST_GET_CLEAR_TRAFFIC_TIME, null)) > 0);
    }

    @Test
    public void aModemUpdateReadyAfterTheNightIsNotInstalledByDay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(zoneAt(4)); // 4 am on the device, no modem update ready yet
            OTAManager.getInstance().start();
            OTAManager.getInstance().resume(); // the modem trigger comes an hour later
            ShadowSystemClock.advanceBy(Duration.ofHours(25)); // and the device has been up a day
            installRightNow(app, 1);

            TimeZone.setDefault(zoneAt(10)); // the modem update is ready at 10 am
            app.sendBroadcast(new Intent(OTAService.ACTION_OTA_FINISH).putExtra("type", "modem"));
            installRightNow(app, 2);
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                assertNotEquals("com.telledex.modem.install", sent.getAction());
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** A time zone in which the device's clock now reads the given hour. */
    private static TimeZone zoneAt(int hour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int minutes = (hour * 60 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE) + 1440) % 1440;
        return TimeZone.getTimeZone(String.format("GMT+%02d:%02d", minutes / 60, minutes % 60));
    }

    /**
     * The ROM's install-right-now completion, heard on OTAManager's thread after what came before
     * it there; waits for the n-th install broadcast it gives.
     */
    private static void installRightNow(Application app, int n) throws Exception {
        app.sendBroadcast(new Intent(OTAService.ACTION_OTA_FINISH).putExtra("type", "room").putExtra("rightnow", "1"));
        long end = System.currentTimeMillis() + 5000;
        int installs = 0;
        while (installs < n && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            installs = 0;
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                installs += "com.telledex.ota.install".equals(sent.getAction()) ? 1 : 0;
            }
        }
        assertEquals(n, installs);
    }

    /** MiscServiceHelper bound to the service through its action, as the media center binds it. */
    private static IMiscService bindHelper(MiscService service) {
        Application app = RuntimeEnvironment.getApplication();
        IBinder binder = service.onBind(new Intent("com.telledex.miscservice.MiscService"));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MiscService.class), binder);
        MiscServiceHelper.getInstance().bindService();
        shadowOf(Looper.getMainLooper()).idle();
        return IMiscService.Stub.asInterface(binder);
    }

    private static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
        return in.hasNext() ? in.next() : "";
    }
}
