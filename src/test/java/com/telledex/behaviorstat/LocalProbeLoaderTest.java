package com.telledex.behaviorstat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assume.assumeTrue;

import android.app.Application;
import android.util.Log;

import com.landerel.behaviorstat.core.LogData;
import com.landerel.behaviorstat.core.StatisticsDock;
import com.landerel.behaviorstat.core.StatisticsProbe;
import com.landerel.loghooker.LogHooker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalProbeLoaderTest {
    // The loader reads the system plugin folder only; the test makes it when it can and removes
    // what it made.
    private static final File PLUGINS = new File("/system/lib/statistics");
    private File created;

    @After
    public void removeFolder() {
        delete(created);
    }

    @Test
    public void aProbeFromItsPluginFolderIsEnabledAndFedARequestAndALogLine() throws Exception {
        File probeDir = new File(PLUGINS, "recorder");
        File top = probeDir;
        while (top.getParentFile() != null && !top.getParentFile().exists()) top = top.getParentFile();
        assumeTrue(probeDir.mkdirs());
        created = top;
        FileWriter w = new FileWriter(new File(probeDir, "plugin.properties"));
        w.write("entry=" + RecordingProbe.class.getName() + "\nversion=1\napi=1.0.0.0\n");
        w.close();

        final List<StatisticsProbe> loaded = new ArrayList<StatisticsProbe>();
        StatisticsDock dock = new StatisticsDock() {
            @Override public void log(int priority, String tag, String text) { }
            @Override public void startNotifyLog(StatisticsProbe probe) { }
            @Override public void stopNotifyLog(StatisticsProbe probe) { }
            @Override public Object handleEvent(StatisticsProbe probe, String event, Object... args) { return null; }
        };
        LocalProbeLoader loader = new LocalProbeLoader();
        loader.initialize(RuntimeEnvironment.getApplication(), dock, new ProbeLoader.ProbeLoadListener() {
            @Override public void onProbeLoaded(StatisticsProbe probe) { loaded.add(probe); }
            @Override public void onNeedRestart() { }
        });

        RecordingProbe probe = (RecordingProbe) loader.getProbe("recorder");
        assertSame(probe, loaded.get(0));
        assertSame(dock, probe.dock);
        assertEquals("handled play", new ProbeWrapper(probe).handleRequest("play", "tv1"));
        assertEquals("play:tv1", probe.seen.poll());

        final RecordingProbe target = probe;
        SystemLogCollector collector = new SystemLogCollector();
        collector.initialize(RuntimeEnvironment.getApplication(), new LogCollector.LogCollectorListener() {
            @Override public void onLog(LogData log) { target.notifyLog(log); }
        });
        collector.startLog();
        String line = null;
        for (int i = 0; i < 50 && line == null; i++) {
            LogHooker.mLog(Log.INFO, "Player", "first frame");
            line = probe.seen.poll(100, TimeUnit.MILLISECONDS);
        }
        collector.destory();
        loader.destory();
        assertEquals("Player:first frame", line);
    }

    private static void delete(File f) {
        if (f == null) return;
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }
}
