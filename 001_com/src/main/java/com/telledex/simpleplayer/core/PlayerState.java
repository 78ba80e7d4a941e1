/*
 * Lists the player states, each paired with a fixed int so a state can be turned into a number and
 * back, and lets a state be tested against a set of allowed states.
 */
package com.telledex.simpleplayer.core;

import java.util.EnumSet;

public enum PlayerState {
	// 错误状态：此状态下调用stop，reset或release可使得转移为IDLE状态
	ERROR(0),
	
	// 初始状态：调用reset、initialize或刚new出的状态，此时播放器资源都没有初始化
	IDLE(1),
	
	// 初始化状态：此状态可变身为PREPARING，并初始化播放器资源
	INITIALIZED(2),
	
	// 准备中：此状态可转移为PREPARED或ERROR状态，此状态是播放一个资源的准备工作状态
	PREPARING(3),
	
	// 准备完成：此状态下可以转为 BUFFERING 或 PLAYING
	PREPARED(4),
	
	// 缓冲状态：可暂停，可停止，播放器资源未释放
	BUFFERING(5),
	
	// 播放状态：可暂停，可停止，播放器资源未释放
	PLAYING(6),
	
	// 暂停状态：可继续播放，可停止，播放器资源未释放
	PAUSED(7),
	
	// 播放已经完成，无后续操作。重新设置媒体，重新进入播放
	COMPLETED(8),

	// 媒体播放结束状态 (用于媒体准备完成前就被停止，媒体播放到结束)
	END(9);
	
	private int mValue;
	
	private PlayerState(int value) {
		mValue = value;
	}
	
	public int getValue() {
		return mValue;
	}
	
	/**
	 * Returns false for a null or empty array, so an empty list of allowed states matches no
	 * state.
	 */
	public boolean isOneOf(PlayerState...legalStates) {
		boolean res = false;
		
		if(legalStates != null && legalStates.length != 0) {
			for(PlayerState s : legalStates) {
				if(this == s) {
					res = true;
					break;
				}
			}
		}
		
		return res;
	}

	/**
	 * Scans all constants for a matching number and returns null for an unknown one, e.g.
	 * valueOf(10), rather than throwing.
	 */
	public static PlayerState valueOf(int i) {
		for(PlayerState s : EnumSet.allOf(PlayerState.class)) {
			if(s.getValue() == i) {
				return s;
			}
		}
		return null;
	}
}
