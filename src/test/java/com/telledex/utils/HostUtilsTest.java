package com.telledex.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HostUtilsTest {
    private String mOverride;

    @Before
    public void setUp() {
        ContextUtil.setContext(RuntimeEnvironment.getApplication());
        mOverride = System.getProperty(HostUtils.PROP_HOST_OVERRIDE);
        System.clearProperty(HostUtils.PROP_HOST_OVERRIDE);
    }

    @After
    public void tearDown() {
        if (mOverride != null) {
            System.setProperty(HostUtils.PROP_HOST_OVERRIDE, mOverride);
        } else {
            System.clearProperty(HostUtils.PROP_HOST_OVERRIDE);
        }
        HostUtils.setLandeRelHostReplacer("");
        HostUtils.setLandeRelApiHostReplacer("");
        HostUtils.setHotFixHostReplacer("");
    }

    @Test
    public void replacerRedirectsOneHostAndEmptyConfigRestoresIt() {
        HostUtils.setLandeRelHostReplacer("127.0.0.1:8080/");
        assertEquals("http://127.0.0.1:8080", HostUtils.getLandeRelHostAfterReplaced());
        assertEquals(HostUtils.HOTFIX_HOST, HostUtils.getHotFixHostAfterReplaced());

        HostUtils.setLandeRelHostReplacer("");
        assertEquals(HostUtils.LANDEREL_HOST, HostUtils.getLandeRelHostAfterReplaced());
    }

    @Test
    public void settingPointsEveryHostAtThisMachine() {
        HostUtils.setLandeRelApiHostReplacer("http://10.0.0.9");
        System.setProperty(HostUtils.PROP_HOST_OVERRIDE, "127.0.0.1:18080");
        assertEquals("http://127.0.0.1:18080", HostUtils.getLandeRelHostAfterReplaced());
        assertEquals("http://127.0.0.1:18080", HostUtils.getLandeRelApiHostAfterReplaced());
        assertEquals("http://127.0.0.1:18080", HostUtils.getHotFixHostAfterReplaced());
    }
}
