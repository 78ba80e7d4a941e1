/*
 * Contract for a pluggable probe: initialized with a context and work path, enabled against a
 * dock, then answering requests and receiving LogData entries.
 */
package com.landerel.behaviorstat.core;

import android.content.Context;

public interface StatisticsProbe {

    String getName();

    String getPaths();

    void init(Context context, String workPath);

    void enable(StatisticsDock dock);

    void disable();

    Object handleRequest(String request, Object... args);

    void notifyLog(LogData log);
}
