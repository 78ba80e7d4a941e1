/*
 * Builds a master HLS playlist from the fragment of a URL that carries audio and video playlists
 * plus their header lines. Each playlist is published through SimpleHttpServerProxy as m3u8
 * content owned by this service, and the master's address is returned. initialize must run first;
 * before that, proxying returns null and the stop methods do nothing. ProxySession records the
 * master addresses it creates so a caller can remove just its own.
 */
package com.telledex.simpleplayer.util;

import android.util.Log;

import com.telledex.server.SimpleHttpServerProxy;
import com.telledex.simpleplayer.core.util.PLog;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YouTubeProxyService {
	private static final String TAG = "YouTubeProxyService";
	private static final String M3U8_SURFFIX = "m3u8";

	private static YouTubeProxyService mInstance;

	private boolean mIsInited = false;

	public class ProxySession {
		/**
		 * Holds only master playlist addresses; the audio and video sub-playlists published for
		 * them are not recorded here.
		 */
		private Set<String> mProxyYouTubes = new HashSet<String>();

		public void stopAllProxyYouTube() {
			for (String proxyYoutube : mProxyYouTubes) {
				YouTubeProxyService.this.stopProxyYouTube(proxyYoutube);
			}
			// Clearing after removal makes a second call a no-op.
			mProxyYouTubes.clear();
		}

		public String proxyYouTube(String youTubeUrl) {
			String proxyUrl = YouTubeProxyService.this
					.proxyYouTube(youTubeUrl);
			// Failed attempts return null and are not recorded.
			if (proxyUrl != null) {
				mProxyYouTubes.add(proxyUrl);
			}
			return proxyUrl;
		}
	}

	public synchronized static YouTubeProxyService getInstance() {
		if (null == mInstance) {
			mInstance = new YouTubeProxyService();
		}
		return mInstance;
	}

	public YouTubeProxyService() {

	}

	public synchronized void initialize() {
		if (mIsInited) {
			return;
		}
		mIsInited = true;

		// Obtains the proxy server instance so it exists before any content is added.
		SimpleHttpServerProxy.getInstance();
	}

	private String proxyYouTube(String baseUrl) {
		if (!mIsInited) {
			return null;
		}
		String proxyUrl = null;
		try {
			// The fragment must hold the keys audio=, audioPattern=, picture= and picturePattern=
			// in that order. Example: "x#audio=AaudioPattern=Ppicture=VpicturePattern=Q" gives
			// audio "A", pattern "P", video "V", pattern "Q". Without a '#', indexOf gives -1,
			// substring throws, and the catch returns null.
			int f = baseUrl.indexOf("#");
			baseUrl = baseUrl.substring(f, baseUrl.length());
			String audio = baseUrl.substring(baseUrl.indexOf("audio=") + 6,
					baseUrl.indexOf("audioPattern="));
			String audioUrl = SimpleHttpServerProxy.getInstance()
					.addStringContent(audio, M3U8_SURFFIX, this);
			// Only the last path segment is kept, so the master playlist refers to each
			// sub-playlist by its bare name.
			audioUrl = audioUrl.substring(audioUrl.lastIndexOf("/") + 1,
					audioUrl.length());
			String audioPattern = baseUrl.substring(
					baseUrl.indexOf("audioPattern=") + 13,
					baseUrl.indexOf("picture="));
			String video = baseUrl.substring(baseUrl.indexOf("picture=") + 8,
					baseUrl.indexOf("picturePattern="));
			String videoUrl = SimpleHttpServerProxy.getInstance()
					.addStringContent(video, M3U8_SURFFIX, this);
			videoUrl = videoUrl.substring(videoUrl.lastIndexOf("/") + 1,
					videoUrl.length());
			String videoPattern = baseUrl.substring(
					baseUrl.indexOf("picturePattern=") + 15,
					baseUrl.length());
			
			// On each line, the greedy group replaces the whole URI="....m3u8" value with the
			// published audio playlist name.
			String regStr = "URI=\"(.+).m3u8\"";
			Pattern pr = Pattern.compile(regStr);
			Matcher audioMat = pr.matcher(audioPattern);
			String rewriteAudioPattern = audioMat.replaceAll("URI=\"" + audioUrl + "\"");

			rewriteAudioPattern = rewriteAudioPattern.trim();

			// The master contains the HLS header, the rewritten audio lines, a blank line, the
			// video header lines and finally the video playlist name.
			StringBuilder builder = new StringBuilder();
			builder.append("#EXTM3U\n#EXT-X-INDEPENDENT-SEGMENTS\n");
			builder.append(rewriteAudioPattern).append("\n\n");
			builder.append(videoPattern).append("\n");
			builder.append(videoUrl);
			proxyUrl = SimpleHttpServerProxy.getInstance().addStringContent(
					builder.toString(), M3U8_SURFFIX, this);

			Log.d(TAG, "proxyYouTube done, url: " + proxyUrl);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "proxyYouTube fail!");
			proxyUrl = null;
		}
		return proxyUrl;
	}

	public synchronized void stopProxyYouTube(String url) {
		if (!mIsInited) {
			return;
		}
		SimpleHttpServerProxy.getInstance().removeContent(url);
		PLog.d(TAG, "stopProxyYouTube. url: " + url);
	}

	public synchronized void stopAllProxyYouTube() {
		if (!mIsInited) {
			return;
		}
		PLog.d(TAG, "stopAllProxyYouTube");
		// Removes every item this service published, including those created through any session.
		SimpleHttpServerProxy.getInstance().removeContentByOwner(this);
	}

	public synchronized ProxySession startSession() {
		if (!mIsInited) {
			return null;
		}
		return new ProxySession();
	}

}
