package com.iqiyi.commom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.iqiyi.commom.consts.DataConst;
import com.iqiyi.commom.manager.GlobalManager;
import com.iqiyi.commom.manager.MessageFilterManager;
import com.iqiyi.commom.utils.PushTypeUtils;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushRulesTest {

    @Test
    public void messageFilterRemembersTheLastTwentyIds() {
        Application app = RuntimeEnvironment.getApplication();
        GlobalManager.initContext(app);
        MessageFilterManager filter = MessageFilterManager.getInstance();
        for (int i = 0; i <= 20; i++) {
            assertFalse(filter.filterMessage("id" + i));
        }
        assertTrue(filter.filterMessage("id20"));
        assertTrue(filter.filterMessage("id1"));
        assertFalse(filter.filterMessage("id0")); // the oldest of 21 was dropped
        assertFalse(filter.filterMessage(""));
    }

    @Test
    public void pushTypeBitsReadLowestBitFirstAndSkipUnknownBits() {
        List<DataConst.PushType> types = PushTypeUtils.parasType(0x23);
        assertEquals(Arrays.asList(DataConst.PushType.QIYI_PUSH, DataConst.PushType.TIGASE_PUSH), types);
        assertEquals(0x21, PushTypeUtils.getPushTypeValue(types));
    }
}
