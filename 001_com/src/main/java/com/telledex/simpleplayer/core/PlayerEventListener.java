package com.telledex.simpleplayer.core;

/**
 * 播放器事件侦听接口
 */
public interface PlayerEventListener {
	
	/**
	 * Called to indicate an error.
	 * 
	 * @param errorId error code
	 * @param detail error detail
	 * @param obj other information
	 */
	void onError(int errorId, String detail, Object obj);

	/**
	 * 通知播放器状态发生了变化
	 * 
	 * @param oldState 旧状态
	 * @param newState 新状态
	 */
	void onStateChanged(PlayerState oldState, PlayerState newState);

	/**
	 * 通知当前媒体播放出现缓冲
	 * 
	 * @param isStart true：出现缓冲，false：缓冲完毕继续播放
	 */
	void onBufferStateChanged(boolean isStart);
	
	/**
	 * 通知缓冲数据更新
	 * 
	 * @param totalTime 缓冲数据更新累加时间(毫秒)，-1：未知时长
	 */
	void onBufferUpdate(long totalTime);

	/**
	 * 通知seek操作完成
	 * 
	 * @param time seek操作完成时的播放位置
	 */
	void onSeekCompleted(long time);

	/**
	 * 通知当前选择音讯分轨信息变化
	 * 
	 * @param oldTrack 原选中轨道
	 * @param newTrack 播放器拟设定的新选中轨道
	 */
	void onTrackChanged(TrackInfo oldTrack, TrackInfo newTrack);
	
	/**
	 * 播放事件
	 * 
	 * @param eventName 事件名
	 * @param params 事件参数
	 */
	void onEventOccured(String eventName, Object ...params);

	/**
	 * 播放视频尺寸改变回调
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	void onVideoAreaChanged(int left, int top, int right, int bottom);
	
	/**
	 * 播放器播放下一个资源，目前支持在循环列表播放模式下
	 * 播放器已经播放了下一个资源
	 */
	void onPlayNextMedia();
}
