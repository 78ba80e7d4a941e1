package com.telledex.superplayer.audio;

/**
 * One timed line of a lyric: the time it starts (ms) and its text.
 */
public class LyricItem {
    private long startTime;
    private String content;

    public LyricItem(long startTime, String content) {
        this.startTime = startTime;
        this.content = content;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
