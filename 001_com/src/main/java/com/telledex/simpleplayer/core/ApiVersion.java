package com.telledex.simpleplayer.core;

/**
 * 版本依据语义化版本有m.s.r.e 4位构成
 *     m: 主版本。通常m使用在功能结构变化较大，旧版本用户无法使用的时候
 *     s: 功能版本。通常s是表示功能有变化，但接口兼容
 *     r: release版本。通常r使用在修复bug，更新bug版本
 *     e: 功能分支号。通过次数使用来区分当前版本的协同开发功能特性分支
 */
public class ApiVersion {
	/**
	 * Four dot-separated fields in m.s.r.e order; bump the field that matches the kind of change.
	 */
	public static final String VERSION = "1.0.0.2";
}
