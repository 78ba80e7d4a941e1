/*
 * Lazily created singleton wrapping the native H.264 functions; getInstance loads the h264dec
 * library before creating the first instance, so the native methods can resolve.
 */
package com.landerel.airplay.mirror;

public class MirrorPlayer {

	public static MirrorPlayer mp = null;
	public static final String TAG = "MirrorPlayer";
	
	native public int h264_open(int width, int height, int pixel_format);

	native public int h264_set_display(int x, int y, int width, int height);
	
	native public int h264_write(byte[] in, int inLen);

	native public int h264_close();

	public static MirrorPlayer getInstance() {
		if (mp == null) {
			System.loadLibrary("h264dec");

			mp = new MirrorPlayer();
		}
		return mp;
	}
}
