/*
 * Callback interface for being told that a download finished, given a path.
 */
package com.telledex.proxy;

public interface ProxyCallbackListener {
	void onDownloadFinished(String path);
}
