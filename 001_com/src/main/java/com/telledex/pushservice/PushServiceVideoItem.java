/*
 * Holds the data for one pushed video entry as public string fields that callers set and read
 * directly.
 */
package com.telledex.pushservice;

public class PushServiceVideoItem {
	public String aid;               //专辑的id
	public String albumHImage;
	public String boss;
	public String channelid;
	public String releaseNumber;
	public String title;
	public String totalNumber;
	public String tvid;
}
