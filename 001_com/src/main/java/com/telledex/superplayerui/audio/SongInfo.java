/*
 * Holds one song's song, artist, cover and lyric strings.
 */
package com.telledex.superplayerui.audio;

public class SongInfo {
	public String song;
	public String artist;
	public String cover;
	public String lyric;
}
