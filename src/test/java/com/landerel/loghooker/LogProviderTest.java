package com.landerel.loghooker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogProviderTest {
    private static final String AUTH = "com.landerel.app.logs";

    @Test
    public void hookedAppLogsAreServedThroughTheContentResolver() {
        LogCache.instance().initProvider(AUTH).hookAppLogs();
        LogHooker.__test_log_write(LogID.MAIN, "PlayerCore", "first frame rendered");

        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse("content://" + AUTH + "/logs"), null, null, null, null);
        boolean found = false;
        while (c.moveToNext()) {
            if ("PlayerCore".equals(c.getString(c.getColumnIndex("tag")))) {
                assertEquals("first frame rendered", c.getString(c.getColumnIndex("msg")));
                assertEquals(LogID.MAIN, c.getInt(c.getColumnIndex("logid")));
                found = true;
            }
        }
        c.close();
        assertTrue(found);
    }
}
