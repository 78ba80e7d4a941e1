/*
 * Reports the playback progress that LyricView polls and compares with lyric start times.
 */
package com.telledex.superplayerui.audio.lyric;

public interface SubtitleProgressGetter {
	/**
	 * 获取当前播放进度
	 */
	public long getPlayProgress();
}
