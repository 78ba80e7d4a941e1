/*
 * Base class a plugin extends so a host can load it. The host calls doLoad, which stores the
 * plugin path, the application context and the callback and then runs onLoad; after that the
 * plugin creates players and takes control commands. The callback is the channel back to the host,
 * and setCallback can replace it later.
 */
package com.telledex.simpleplayer.core.plugin;

import android.content.Context;

import com.telledex.simpleplayer.core.IMediaPlayer;
import com.telledex.simpleplayer.core.exception.ArgumentException;
import com.telledex.simpleplayer.core.exception.InternalException;
import com.telledex.simpleplayer.core.exception.UnsupportedException;

public abstract class PluginEntry {
	
	private Context mContext;
	private String mPath;
	private PluginCallback mCallback;
	
	public final void setCallback(PluginCallback callback) {
		mCallback = callback;
	}
	
	/**
	 * The fields are set before onLoad so the subclass can read them there. The context must be
	 * non-null, and only its application context is kept.
	 */
	public final void doLoad(String path, Context context, PluginCallback callback) {
		mPath = path;
		mContext = context.getApplicationContext();
		mCallback = callback;
		
		onLoad();
	}
	
	public final Context getApplicationContext() {
		return mContext;
	}
	
	public final String getPath() {
		return mPath;
	}
	
	/**
	 * 获取接口回调，宿主与插件通信通道
	 * 
	 * @return
	 */
	public final PluginCallback getCallback() {
		return mCallback;
	}
	
	/**
	 * 装入动态库后，调用的插件初始化方法
	 */
	protected abstract void onLoad();
	
	/**
	 * 创建播放器
	 * 
	 * @param params 播放器控制参数，params必须转换为插件内部约定类型，在该接口实现时自己做处理
	 * @return
	 */
	public abstract IMediaPlayer newMediaPlayer(Object ...params);

	/**
	 * 宿主与插件控制通信通道
	 *
	 * 通常插件负责实现类似 onCreate 和 onDestroy 操作
	 *
	 * 从宿主向插件发送控制命令
	 */
	public abstract Object controlCommand(String command, Object ...params)  throws ArgumentException, UnsupportedException, InternalException;
}
