package com.telledex.miscservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.widget.TextView;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.miscservice.aidl.ICallback;
import com.telledex.miscservice.aidl.IMiscService;
import com.telledex.miscservice.utils.CommonUtils;
import com.telledex.miscservice.utils.FileUtils;
import com.telledex.tvguopal.LanderelPal;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The misc service app's start: boot broadcast, MiscService bound, requests answered through the AIDL. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class MiscServiceTest {
    private Object mOldBoard;
    private Object mOldFeatures;

    /** The device is a 4G dongle: the hardware layer answers as the 4G board. */
    @Before
    public void fourGDongle() throws Exception {
        MiscTestHosts.start();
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
        // a firmware update is installed and waits for the reboot
        SystemProperties.set("sys.supdater.otastep", "complete");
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
        IBinder binder = service.onBind(new Intent("com.telledex.miscservice.MiscService"));
        IMiscService misc = IMiscService.Stub.asInterface(binder);
        final LinkedBlockingQueue<String[]> events = new LinkedBlockingQueue<String[]>();
        misc.registerCallback(new ICallback.Stub() {
            @Override
            public void onStatus(int type, String[] params) {
                String[] e = new String[params.length + 1];
                e[0] = String.valueOf(type);
                System.arraycopy(params, 0, e, 1, params.length);
                events.add(e);
            }
        }, new int[]{MiscService.TYPE_NOTIFY_OTA_VERSION});

        // OTA version: answered through the callback
        misc.requestService(null, MiscService.REQUEST_GET_OTA_VERSION, null);
        String[] ota = events.poll(5, TimeUnit.SECONDS);
        assertNotNull(ota);
        assertEquals(String.valueOf(MiscService.TYPE_NOTIFY_OTA_VERSION), ota[0]);
        assertEquals("faster start", ota[1]);
        assertEquals("42200400", ota[2]);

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
        long end = System.currentTimeMillis() + 5000;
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
}
