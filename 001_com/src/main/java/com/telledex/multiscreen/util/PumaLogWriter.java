/*
 * Writes SimplePlayer's player log to logPath on a new thread, so saveLog returns at once and its
 * caller never learns whether the write worked.
 */
package com.telledex.multiscreen.util;

import android.os.SystemClock;
import android.util.Log;

import com.telledex.simpleplayer.SimplePlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class PumaLogWriter {
	
	public static final String TAG = "PumaLogWriter";
	
	public static void saveLog(final String logPath) {
		new Thread() {
			@Override
			public void run() {
				Log.d(TAG, "ready to save log...");
				long start = SystemClock.uptimeMillis();
				String pumaLog = SimplePlayer.getQiyiPlayerLog();
				// A null log still creates or truncates the file, leaving it empty.
				if (pumaLog == null) pumaLog = "";
				
				FileOutputStream fos = null;
				OutputStreamWriter osw = null;
				
				try {
					fos = new FileOutputStream(logPath);
					osw = new OutputStreamWriter(fos);
					osw.write(pumaLog);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage());
					// This return skips the timing log, but the finally block still closes both
					// streams.
					return;
				} finally {
					// Closing the writer also closes fos, so the later fos.close() has no further
					// effect.
					if (osw != null) {
						try {
							osw.close();
						} catch (IOException e) {
							Log.e(TAG, e.getMessage());
						}
					}
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							Log.e(TAG, e.getMessage());
						}
					}
				}
				Log.d(TAG, "used " + (SystemClock.uptimeMillis() - start) + "ms for saving log to " + logPath);
			}
		}.start();
	}
	
}
