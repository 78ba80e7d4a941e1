package com.eldato;

public abstract class SubtitleApi {
	/**
	 * Start and end times begin at zero; they are protected so subclasses can assign them.
	 */
	protected int begingtime = 0;
    protected int endtime = 0;
	/**
	 * Returns the subtitle data for the given time.
	 */
	public abstract SubData getdata(int time);
	
	
	/**
	 * return Subtitle type full name
	 */
	public abstract Subtitle.SUBTYPE type();
	
	
	public abstract int getSubTypeDetial();
	
	
	/**
	 * Closes the subtitle.
	 */
	public abstract void closeSubtitle ();

}
