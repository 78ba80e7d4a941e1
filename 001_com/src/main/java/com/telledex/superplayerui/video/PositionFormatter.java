/*
 * Formats a millisecond position as mm:ss, or as hh:mm:ss when the duration given to setShowHour
 * is at least 60 minutes or the position itself reaches an hour.
 */
package com.telledex.superplayerui.video;

/**
 * 进度位置转换类
 * 将毫秒转为字符串
 */
public class PositionFormatter {
    private boolean mShowHour = false;

    public void setShowHour(long duration) {
        // 视频超过60分钟则采用显示格式 "%02d:%02d:%02d"
        long durationSeconds = duration / 1000;
        long minutes = durationSeconds / 60;
        mShowHour = minutes >= 60;
    }

    public String posToStr(final long milliSeconds) {
        final long seconds = milliSeconds / 1000;
        final long s = seconds % 60;
        final long m = seconds / 60;

        String pos = mShowHour ? null : (m < 60 ? String.format("%02d:%02d", m, s) : null);
        if (pos == null) {
            // Example: 3,725,000 ms gives 3725 s and m = 62, so h = 1, m2 = 2 and "01:02:05".
            final long h = m / 60;
            final long m2 = m % 60;
            pos = String.format("%02d:%02d:%02d", h, m2, s);
        }
        return pos;
    }
}
