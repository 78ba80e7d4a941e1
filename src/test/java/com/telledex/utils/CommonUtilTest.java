package com.telledex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommonUtilTest {
    private AudioManager mAudio;

    @Before
    public void setUp() {
        ContextUtil.setContext(RuntimeEnvironment.getApplication());
        mAudio = (AudioManager) ContextUtil.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void volumeCommandsMapPercentToStepsAndStopAtTheEnds() {
        int max = mAudio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertTrue(CommonUtil.setCurrentVolume(50, false));
        assertEquals(Math.round(max / 2f), CommonUtil.getVolumeIndex());
        assertFalse("same volume again is no change", CommonUtil.setCurrentVolume(50, false));

        assertTrue(CommonUtil.setCurrentVolume(150, false));
        assertEquals(max, CommonUtil.getVolumeIndex());
        assertEquals(100, CommonUtil.getVolumePercent());
        assertFalse("no step above max", CommonUtil.adjustCurrentVolume(1, true));
        assertTrue(CommonUtil.adjustCurrentVolume(-1, true));
        assertEquals(max - 1, CommonUtil.getVolumeIndex());

        // Earphone / mirroring: max, then back to the volume before it, once.
        CommonUtil.setCurrentVolume(20, false);
        int before = CommonUtil.getVolumeIndex();
        assertTrue(CommonUtil.setVolumeMax());
        assertFalse(CommonUtil.setVolumeMax());
        assertEquals(max, CommonUtil.getVolumeIndex());
        assertTrue(CommonUtil.setVolumeUnMax());
        assertEquals(before, CommonUtil.getVolumeIndex());
        assertFalse(CommonUtil.setVolumeUnMax());
    }

    @Test
    public void cloudListsDecideWhiteListedAndForbiddenSources() {
        SharePrefereceUtil.getInstance().setPlatformWhiteList("");
        CommonUtil.saveSourceJson(null);
        assertEquals("tencent", CommonUtil.getS2("http://vv.video.qq.com/a.mp4"));
        assertEquals("other", CommonUtil.getS2("http://media.example/a.mp4"));
        assertTrue(CommonUtil.isVideoFromWhiteList("tencent"));
        assertFalse(CommonUtil.isVideoFromWhiteList("youku"));

        SharePrefereceUtil.getInstance().setPlatformWhiteList("youku, iqiyi");
        assertTrue(CommonUtil.isVideoFromWhiteList("youku"));
        assertFalse("the cloud list replaces the built-in one", CommonUtil.isVideoFromWhiteList("tencent"));

        CommonUtil.VideoSourceInfo[] list = new Gson().fromJson(
                "[{\"source\":\"bad\",\"keyword\":\"bad.example,worse\",\"forbid\":\"1\"},"
                        + "{\"source\":\"good\",\"keyword\":\"good.example\"}]",
                CommonUtil.VideoSourceInfo[].class);
        CommonUtil.saveSourceJson(list);
        assertEquals("bad", CommonUtil.getS2("http://cdn.WORSE.example/v.m3u8"));
        assertEquals("good", CommonUtil.getS2("http://good.example/v.mp4"));
        assertEquals("other", CommonUtil.getS2("http://vv.video.qq.com/a.mp4"));
        assertTrue(CommonUtil.isVideoForbidden("bad"));
        assertFalse(CommonUtil.isVideoForbidden("good"));

        CommonUtil.saveSourceJson(null);
        SharePrefereceUtil.getInstance().setPlatformWhiteList("");
        assertFalse(CommonUtil.isVideoForbidden("bad"));
    }
}
