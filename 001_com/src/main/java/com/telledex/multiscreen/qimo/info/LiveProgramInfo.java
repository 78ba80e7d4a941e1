/*
 * Holds a live program lookup: a code, a message, a VIP flag and program details.
 */
package com.telledex.multiscreen.qimo.info;

public class LiveProgramInfo {
	public String code;
	public LiveData data;
	public String msg;
	public boolean  isVipVideo;
	/**
	 * Not static, so each instance needs an enclosing LiveProgramInfo.
	 */
	public class LiveData{
		public String name;
		public long id;
		public int boss;
		public int type;
	}
}
