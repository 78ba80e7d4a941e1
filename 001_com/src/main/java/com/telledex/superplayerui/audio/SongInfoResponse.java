/*
 * Pairs an int error code with a list of SongInfo results.
 */
package com.telledex.superplayerui.audio;

import java.util.List;

public class SongInfoResponse {
	public int error;
	public List<SongInfo> result;
}
