/*
 * Host-side contract for probes: writing logs, starting or stopping log notifications for a probe,
 * and dispatching named events with arguments.
 */
package com.landerel.behaviorstat.core;

public interface StatisticsDock {

    void log(int priority, String tag, String text);

    void startNotifyLog(StatisticsProbe probe);

    void stopNotifyLog(StatisticsProbe probe);

    Object handleEvent(StatisticsProbe probe, String event, Object... args);
}
