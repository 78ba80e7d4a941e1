package com.landerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.HandlerThread;

import com.telledex.tvguotools.download.SimpleDownloadManager;
import com.telledex.tvguotools.plugin.FolderPlugin;
import com.telledex.tvguotools.plugin.FolderPluginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The push-screen plugin folder shipped in the assets, loaded as PSPPluginManager loads it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushScreenPluginFolderTest {

    @Test
    public void assetsFolderGivesThePluginEntry() throws Exception {
        HandlerThread thread = new HandlerThread("PluginThread");
        thread.start();
        try {
            FolderPluginManager<IPluginEntry> manager = new FolderPluginManager<IPluginEntry>("PushScreen",
                    "PushScreenProtocol", "1.0.0.7", "push_screen", "system/lib/pushscreen", "pushscreen_plugin");
            SimpleDownloadManager.getInstance().initialize();
            manager.initialize(RuntimeEnvironment.getApplication(), SimpleDownloadManager.getInstance(),
                    thread.getLooper());
            FolderPlugin<IPluginEntry> plugin = manager.loadPlugin(false, false);
            assertEquals("1.0.0.7", plugin.getVersion());
            assertTrue(plugin.getEntry() instanceof PushScreenPluginEntry);
        } finally {
            thread.quit();
        }
    }
}
