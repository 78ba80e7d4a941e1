package com.telledex.simpleplayer.core.plugin;

/**
 * Channel from plugin to host; command names and the return value are agreed between host and
 * plugin.
 */
public interface PluginCallback {
	/**
	 * 
	 * @param command 与host能协商好的命令字
	 * @param params  参数
	 * @return
	 */
	Object onEvent(String command, Object ...params);
}
