package com.telledex.miscservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.miscservice.ota.OTAManager;
import com.telledex.miscservice.ota.OTAService;
import com.telledex.miscservice.ota.RomUpdate;
import com.telledex.multiscreen.pushscreen.qimo.LandeRelMSListener;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

/** Firmware OTA: check against the OTA host, download, checksum. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class OtaCheckTest {

    @Test
    public void updateFoundIsDownloadedAndRefusedOnABadChecksum() throws Exception {
        String host = MiscTestHosts.start();
        MiscTestHosts.replaceDomains(host, "store.example", "msg.pingback.example");
        SystemProperties.set("sys.supdater.otastep", "");
        MiscTestHosts.answer("/otaupdate/update", "stable=http://store.example/ota/rom/update.xml");
        MiscTestHosts.answer("/ota/rom/update.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><update>"
                + "<command force=\"0\" name=\"update\">"
                + "<url name=\"update.zip\">http://store.example/ota/rom/update.zip</url>"
                + "<md5 name=\"update.zip\">00000000000000000000000000000000</md5>"
                + "<version name=\"update.zip\">42200400</version>"
                + "<date name=\"update.zip\">20260101</date>"
                + "<storagemem name=\"update.zip\">12</storagemem>"
                + "<description>faster start</description>"
                + "</command></update>");
        MiscTestHosts.answer("/ota/rom/update.zip", "firmware zip");
        File zip = new File(new RomUpdate().getUpdatePath());
        zip.getParentFile().mkdirs();

        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(OTAService.class,
                new Intent("com.telledex.miscservice.ota.OTAService").putExtra("reason", "check"))
                .create().startCommand(0, 1);

        MiscTestHosts.Request check = MiscTestHosts.await("/otaupdate/update", 10000);
        assertNotNull(check);
        assertTrue(new String(check.body, "UTF-8").contains("firmware=42200300"));
        assertNotNull(MiscTestHosts.await("/ota/rom/update.zip", 20000));

        // the whole package came down (download part of the progress: 75) ...
        long end = System.currentTimeMillis() + 10000;
        boolean downloaded = false;
        while (!downloaded && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i : shadowOf(app).getBroadcastIntents()) {
                downloaded |= OTAService.ACTION_OTA_PROGRESS.equals(i.getAction())
                        && i.getIntExtra("progress", -1) == 75;
            }
            Thread.sleep(20);
        }
        assertTrue(downloaded);
        assertEquals("42200400", SystemProperties.get("sys.rom.avail.version"));
        // ... and is deleted, its md5 not being the announced one
        File tmp = new File(zip.getPath() + ".tmp");
        while ((zip.exists() || tmp.exists()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(zip.exists() || tmp.exists());
    }

    @Test
    public void theDeviceIsResetOrRebootedOnlyForAnAppHoldingThePermission() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SystemProperties.set("sys.clear.space", "");
        OTAManager.getInstance().start();

        MiscJobsTest.otherApp().sendBroadcast(new Intent("com.telledex.reboot").putExtra("type", "reset"));
        new LandeRelMSListener().onReboot();

        ShadowPowerManager power = shadowOf(app.getSystemService(PowerManager.class));
        long end = System.currentTimeMillis() + 5000;
        while (power.getTimesRebooted() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20); // heard on OTAManager's thread, the other app's broadcast first
        }
        assertEquals(1, power.getTimesRebooted());
        assertEquals("", SystemProperties.get("sys.clear.space"));
    }
}
