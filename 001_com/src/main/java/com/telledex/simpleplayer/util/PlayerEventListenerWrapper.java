/*
 * Adapts per-player PlayerEventListener callbacks into a single PlayerEventWrapperListener whose
 * methods also receive the IMediaPlayer that raised each event. getlistener creates at most one
 * adapter per player and caches it in a HashMap keyed by the player, so repeated calls return the
 * same object. removelistener drops the cached adapter and returns it. Nothing here is
 * synchronized.
 */
package com.telledex.simpleplayer.util;

import com.telledex.simpleplayer.core.IMediaPlayer;
import com.telledex.simpleplayer.core.PlayerEventListener;
import com.telledex.simpleplayer.core.PlayerState;
import com.telledex.simpleplayer.core.TrackInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 封装player与PlayerEventListener回调，使回调可以同多个不同播放器工作
 * 
 * 从名字可以看出， Wrapper有一个统一的listener来接受回调
 * 
 * getlistener得到player对应的listener，没有时创建
 * 
 * removelistener移除并返回player对应的listener
 * 
 * */
public class PlayerEventListenerWrapper {
	public PlayerEventListenerWrapper(PlayerEventWrapperListener wrapperListener) {
		this.mWrapperListener = wrapperListener;
		// Players are looked up with their equals and hashCode.
		this.mPlayerListeners = new HashMap<IMediaPlayer, PlayerEventListener>();
	}

	public interface PlayerEventWrapperListener {
		public void onStateChanged(IMediaPlayer player, PlayerState fromState, PlayerState toState);

		public void onTrackChanged(IMediaPlayer owner, TrackInfo from, TrackInfo to);

		public void onPlayNextMedia(IMediaPlayer owner);

		public void onBufferStateChanged(IMediaPlayer player, boolean inbuffering);

		public void onBufferUpdate(IMediaPlayer player, long posInMs);

		public void onEventOccured(IMediaPlayer player, String eventName, Object... parameters);

		public void onError(IMediaPlayer player, int error, String description, Object extra);

		public void onSeekCompleted(IMediaPlayer player, long posInMs);

		public void onVideoAreaChanged(IMediaPlayer player, int left, int top, int right, int bottom);
	}

	/**
	 * Each adapter remembers its player and forwards every callback unchanged, adding that player
	 * as the first argument.
	 */
	private class MyPlayerEventListener implements PlayerEventListener {
		private IMediaPlayer mPlayer;

		public MyPlayerEventListener(IMediaPlayer player) {
			this.mPlayer = player;
		}

		@Override
		public void onStateChanged(PlayerState fromState, PlayerState toState) {
			mWrapperListener.onStateChanged(mPlayer, fromState, toState);
		}

		@Override
		public void onTrackChanged(TrackInfo from, TrackInfo to) {
			mWrapperListener.onTrackChanged(mPlayer, from, to);
		}

		@Override
		public void onPlayNextMedia() {
			mWrapperListener.onPlayNextMedia(mPlayer);
		}

		@Override
		public void onBufferStateChanged(boolean inbuffering) {
			mWrapperListener.onBufferStateChanged(mPlayer, inbuffering);
		}

		@Override
		public void onBufferUpdate(long posInMs) {
			mWrapperListener.onBufferUpdate(mPlayer, posInMs);
		}

		@Override
		public void onEventOccured(String event, Object... parameters) {
			// The varargs array is passed on as the same parameters.
			mWrapperListener.onEventOccured(mPlayer, event, parameters);
		}

		@Override
		public void onError(int error, String description, Object extra) {
			mWrapperListener.onError(mPlayer, error, description, extra);
		}

		@Override
		public void onSeekCompleted(long posInMs) {
			mWrapperListener.onSeekCompleted(mPlayer, posInMs);
		}

		@Override
		public void onVideoAreaChanged(int left, int top, int right, int bottom) {
			mWrapperListener.onVideoAreaChanged(mPlayer, left, top, right, bottom);
		}
	}

	/**
	 * One shared target for every player; it is called directly on each forwarded event, so it
	 * must not be null.
	 */
	private PlayerEventWrapperListener mWrapperListener;
	private Map<IMediaPlayer, PlayerEventListener> mPlayerListeners;

	public PlayerEventListener getlistener(IMediaPlayer player) {
		PlayerEventListener l = mPlayerListeners.get(player);
		// The first call for a player creates and stores an adapter; later calls return the stored
		// one.
		if (l == null) {
			l = new MyPlayerEventListener(player);
			mPlayerListeners.put(player, l);
		}
		return l;
	}

	public PlayerEventListener removelistener(IMediaPlayer player) {
		// Returns null when the player had no adapter. A later getlistener call creates a new
		// adapter, and a player still holding the old one keeps forwarding events through it.
		PlayerEventListener pel = mPlayerListeners.get(player);
		mPlayerListeners.remove(player);
		return pel;

	}

}
