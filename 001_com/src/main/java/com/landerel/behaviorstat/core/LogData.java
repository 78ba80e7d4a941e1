/*
 * Mutable holder for one log entry's time, process and thread ids, log id, priority, tag and text.
 */
package com.landerel.behaviorstat.core;

public final class LogData {

    public long time;
    public int pid;
    public int tid;
    public int logId;
    public int priority;
    public String tag;
    public String text;
}
