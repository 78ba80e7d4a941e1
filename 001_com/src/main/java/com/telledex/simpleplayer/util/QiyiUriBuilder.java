/*
 * Builds a Uri with a fixed scheme and authority. Each setter appends one query parameter and
 * returns the builder, so calls can be chained. Setters append and do not replace, so calling one
 * twice gives that parameter twice; setIsCharge writes "true" or "false".
 */
package com.telledex.simpleplayer.util;

import android.net.Uri;

public class QiyiUriBuilder {

	private Uri.Builder mBuilder;

	public QiyiUriBuilder() {
		mBuilder = new Uri.Builder();
		mBuilder.scheme("puma").authority("iqiyi");
	}

	public QiyiUriBuilder setType(String type) {
		mBuilder.appendQueryParameter("type", type);
		return this;
	}

	public QiyiUriBuilder setIsCharge(boolean isCharge) {
		mBuilder.appendQueryParameter("is_charge", "" + isCharge);
		return this;
	}

	public QiyiUriBuilder setTvId(String tvId) {
		mBuilder.appendQueryParameter("tvid", tvId);
		return this;
	}

	public QiyiUriBuilder setVId(String vId) {
		mBuilder.appendQueryParameter("vid", vId);
		return this;
	}

	public QiyiUriBuilder setAId(String aId) {
		mBuilder.appendQueryParameter("aid", aId);
		return this;
	}

	public QiyiUriBuilder setPath(String path) {
		mBuilder.appendQueryParameter("path", path);
		return this;
	}

	public Uri build() {
		return mBuilder.build();
	}
}
