package com.telledex.behaviorstat;

import android.content.Context;

import com.landerel.behaviorstat.core.LogData;
import com.landerel.behaviorstat.core.StatisticsDock;
import com.landerel.behaviorstat.core.StatisticsProbe;

import java.util.concurrent.LinkedBlockingQueue;

/** A probe plugin for the test: its plugin folder names this class as entry. */
public class RecordingProbe implements StatisticsProbe {
    final LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<String>();
    String workPath;
    StatisticsDock dock;

    @Override public String getName() { return "recorder"; }
    @Override public String getPaths() { return workPath; }
    @Override public void init(Context context, String workPath) { this.workPath = workPath; }
    @Override public void enable(StatisticsDock dock) { this.dock = dock; }
    @Override public void disable() { dock = null; }

    @Override
    public Object handleRequest(String request, Object... args) {
        seen.add(request + ":" + args[0]);
        return "handled " + request;
    }

    @Override
    public void notifyLog(LogData log) {
        seen.add(log.tag + ":" + log.text);
    }
}
