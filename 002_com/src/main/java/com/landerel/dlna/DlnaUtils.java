package com.landerel.dlna;

import com.iqiyi.android.dlna.sdk.mediarenderer.DlnaMediaModel;

import java.util.Locale;

/**
 * Media kind of a pushed item, told by its metadata's UPnP class or by its URL's file extension,
 * and the H:MM:SS times of AVTransport.
 */
public class DlnaUtils {
	private static final String[] IMAGE_EXTENSIONS = { ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp" };
	private static final String[] AUDIO_EXTENSIONS = { ".mp3", ".m4a", ".aac", ".flac", ".wav", ".wma", ".ogg", ".ape" };

	public static boolean isImageItem(String url) {
		return hasExtension(url, IMAGE_EXTENSIONS);
	}

	public static boolean isAudioItem(String url) {
		return hasExtension(url, AUDIO_EXTENSIONS);
	}

	public static boolean isImageItem(DlnaMediaModel model) {
		return isClass(model, "imageItem");
	}

	public static boolean isAudioItem(DlnaMediaModel model) {
		return isClass(model, "audioItem");
	}

	public static boolean isVideoItem(DlnaMediaModel model) {
		return isClass(model, "videoItem");
	}

	private static boolean isClass(DlnaMediaModel model, String kind) {
		return model != null && model.getObjectClass() != null && model.getObjectClass().contains(kind);
	}

	/** The extension is read from the path alone, without query or fragment. */
	private static boolean hasExtension(String url, String[] extensions) {
		if (url == null) {
			return false;
		}
		String path = url;
		int end = path.indexOf('?');
		if (end >= 0) {
			path = path.substring(0, end);
		}
		end = path.indexOf('#');
		if (end >= 0) {
			path = path.substring(0, end);
		}
		path = path.toLowerCase(Locale.US);
		for (String ext : extensions) {
			if (path.endsWith(ext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Milliseconds of a seek target such as "REL_TIME 0:01:30.500" or "00:01:30"; only the text
	 * after the last space is read. Text that is no time throws NumberFormatException.
	 */
	public static int parseSeekTime(String target) {
		String time = target.trim();
		int space = time.lastIndexOf(' ');
		if (space >= 0) {
			time = time.substring(space + 1);
		}
		String[] parts = time.split(":");
		if (parts.length != 3) {
			throw new NumberFormatException("not a time: " + target);
		}
		int hours = Integer.parseInt(parts[0]);
		int minutes = Integer.parseInt(parts[1]);
		double seconds = Double.parseDouble(parts[2]);
		return (int) ((hours * 3600 + minutes * 60) * 1000L + Math.round(seconds * 1000));
	}

	/** "HH:MM:SS" of a time in milliseconds; a negative time gives "00:00:00". */
	public static String formatTimeFromMSInt(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
	}
}
