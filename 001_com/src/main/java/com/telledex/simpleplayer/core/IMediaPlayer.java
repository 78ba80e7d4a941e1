package com.telledex.simpleplayer.core;

import android.net.Uri;
import android.view.SurfaceView;

import com.telledex.simpleplayer.core.exception.ArgumentException;
import com.telledex.simpleplayer.core.exception.InternalException;
import com.telledex.simpleplayer.core.exception.StateException;
import com.telledex.simpleplayer.core.exception.UnsupportedException;
import com.telledex.simpleplayer.core.util.NamedParam;

/**
 * 播放器接口定义
 */
public interface IMediaPlayer {

	/**
	 * Return values of canPlayMedia, used to choose among plugin players. PRIORITY_FITTEST (0) is
	 * the strongest claim and PRIORITY_UNABLE is a refusal. The steps of 10 let a plugin return
	 * values in between, e.g. 15 for a match weaker than ABLE but stronger than CANTRY. Every
	 * checked exception declared in this interface extends InvokeException, so a caller can catch
	 * that one type.
	 */
	static final int PRIORITY_FITTEST = 0;
	static final int PRIORITY_ABLE = 10;
	static final int PRIORITY_CANTRY = 20;
	/**
	 * Integer.MAX_VALUE, so no other priority value can rank below it.
	 */
	static final int PRIORITY_UNABLE = 0x7FFFFFFF;
	
	/**
	 * 初始化播放器
	 * 
	 * @throws StateException
	 * @throws ArgumentException
	 * @throws InternalException
	 */
	void initialize(NamedParam... initParams) throws StateException, ArgumentException, InternalException;

	/**
	 * 释放播放器资源，释放播放器对外部资源的引用（委托设置）
	 */
	void release();
	
	/**
	 * 由State.INITIALIZED, State.COMPLETED 转移到State.PREPARING
	 * 成功执行时将状态转移到 INITIALIZE/COMPLETED → PREPARING →  PREPARED
	 * 
	 * @param startPos 播放开始位置，必须大于0
	 * @param params 要播放的媒体信息：包括媒体地址，及播放所需参数
	 * 
	 * @throws StateException
	 * @throws ArgumentException startPos < 0
	 * @throws InternalException 
	 */
	void setMedia(String mediaType, Uri mediaUri, long startPos, NamedParam... params) throws StateException, ArgumentException, InternalException;
	
	/**
	 * 读取当前播放地址实体
	 * 
	 * @return 播放器支持返回当前设置播放媒体，否则返回null
	 */
	Uri getMediaUri();

	/**
	 * 读取当前播放媒体类型
	 * 
	 * @return 播放器支持返回当前设置播放媒体类型，否则返回null
	 */
	String getMediaType();
	
	/**
	 * 读取当前播放媒体资源附属对象
	 * 
	 * @return 返回从要求播放器设置媒体的应用返回的媒体资源附属对象，否则返回null
	 */
	Object getMediaExtra();
	
	/**
	 * 设置下一个要播放资源
	 * 当前预播放下一个资源
	 * @param startPos
	 * @throws StateException
	 */
	void setNextMedia(String mediaType, Uri mediaUri, long startPos, NamedParam... params) throws StateException, ArgumentException, UnsupportedException, InternalException;
	
	/**
	 * 由State.PREPARED, BUFFERING 转移到State.BUFFERING, PLAYING
	 * 成功执行时
	 * 将状态转移到 PREPARED → PLAYING
	 * @throws StateException
	 * @throws InternalException
	 */
	void start() throws StateException, InternalException;
	
	/**
	 * 将状态转移到State.INITIALIZE
	 * 在任何状态都可以调用，但出现内部错误，则设备置为State.ERROR
	 * @throws StateException
	 * @throws InternalException
	 */
	void stop() throws StateException, InternalException;
	
	/**
	 * 将内部状态设置为State.PAUSED
	 * 只支持在State.PLAYING或State.BUFFERING下才可以调用
	 * @throws StateException
	 */
	void pause() throws StateException, UnsupportedException, InternalException;
	
	/**
	 * 将内部状态设置为State.BUFFERING
	 * 只支持在State.PAUSED状态中才可以调用
	 * @throws StateException
	 * @throws UnsupportedException
	 * @throws InternalException
	 */
	void resume() throws StateException, UnsupportedException, InternalException;
	
	/**
	 * 将状态转移到State.INITIALIZE
	 * 在任何状态都可以调用，但出现内部错误，则设备置为State.ERROR
	 * 将播放恢复到初始化状态，应用在同一个界面连续播放多个媒体，以提高效率
	 * 随后，可以重新设置媒体源进行播放
	 * 
	 * @throws StateException
	 * @throws UnsupportedException
	 * @throws InternalException
	 */
	void reset() throws StateException, UnsupportedException, InternalException;
	
	/**
	 * 为播放器设置媒体显示窗口
	 * 
	 * @param window 播放窗口 null 为不显示视频
	 * @throws ArgumentException
	 * @throws UnsupportedException
	 * @throws InternalException
	 */
	void setWindow(SurfaceView window) throws ArgumentException, UnsupportedException, InternalException;
	
	/**
	 * 为播放器设置数字媒体显示窗口
	 * @param window 播放内容的显示窗口
	 * @throws ArgumentException
	 * @throws UnsupportedException
	 * @throws InternalException
	 */
	void setDisplay(Object window) throws ArgumentException, UnsupportedException, InternalException;

	/**
	 * 向播放器发送控制命令
	 *
	 * @param command 命令字
	 * @param params 命令参数
	 * @return 命令执行结果
	 */
	Object controlCommand(String command, Object... params) throws StateException, ArgumentException,
			UnsupportedException, InternalException;

	
	/**
	 * 读取媒体播放时长
	 * 
	 * @return 媒体总播放时长，-1：未知
	 * @throws StateException
	 * @throws InternalException
	 */
	long getDuration();
	
	/**
	 * 读取当前媒体播放时间
	 * 
	 * @return 当前媒体播放时间，-1：未知
	 * @throws StateException
	 * @throws InternalException
	 */
	long getCurrentTime();
	
	/**
	 * 读取当前媒体已缓存数据时长
	 * 
	 * @return 当前媒体已缓存数据时长，-1：未知
	 * @throws StateException
	 * @throws InternalException
	 */
	long getBufferedTime();

	/**
	 * 当前播放器是否处于缓冲状态
	 * 
	 * @return true 状态为State.BUFFERING，否则false
	 * @throws StateException
	 * @throws InternalException
	 */
	boolean isBuffering();
	
	/**
	 * 读取当前播放媒体是否允许上下文跳转
	 * 
	 * @return true：带缓冲的网络媒体或磁盘文件媒体，false：直播媒体或不可寻址媒体
	 * @throws StateException
	 * @throws InternalException
	 */
	boolean canSeek();
	
	/**
	 * 读取当前播放媒体是否是直播媒体
	 * 
	 * @return true：直播媒体，false：带缓冲的网络媒体或磁盘文件媒体
	 * @throws StateException
	 * @throws InternalException
	 */
	boolean isLive();

	/**
	 *
	 * @param startPos
	 * @throws ArgumentException
	 * @throws StateException
	 * @throws UnsupportedException
	 * @throws InternalException
	 */
	void seekTo(long startPos) throws StateException, ArgumentException, UnsupportedException, InternalException;
	
	/**
	 * 探测当前播放器对于p指定的播放媒体的优先选用顺序
	 * 
	 * @param mediaType 媒体类型
	 * @param mediaUri 媒体地址
	 * @param params 媒体约定参数列表
	 * @return 播放器对当前播放媒体的优先选用顺序，该次序用于选取优先级最高的插件播放器
	 */
	int canPlayMedia(String mediaType, Uri mediaUri, NamedParam... params);

	/**
	 * 增加事件侦听者
	 * 
	 * @param listener 事件侦听者
	 */
	void addEventListener(PlayerEventListener listener);
	
	/**
	 * 删除事件侦听者
	 * 
	 * @param listener 事件侦听者
	 */
	void removeEventListener(PlayerEventListener listener);
	
	/**
	 * 空间的名字，实际和MediaType本质含义类似，扩展支持多平台差异定制功能，方便区分
	 * 
	 * @return
	 */
	String getTag();
	
	/**
	 * 获取当前状态
	 * 
	 */
	PlayerState getState();

	/**
	 * 播放器支持音频设置功能，由此控制左右声道输出功率，实现例如音量设置等
	 * 设置音量。音量范围从[0.0 到 1.0]
	 *
	 * @param la 左声道音量
	 * @param rh 右声道音量.
	 */
	void setVolume(float la, float rh) throws ArgumentException,
			UnsupportedException, InternalException;
	
	/**
	 * 获取指定类型的音视频流列表
	 * 
	 * @param TrackType 音讯分轨类型
	 * @return 如果某种类型的音视频流不支持则返回null
	 */
	TrackInfo[] getTrackInfo(TrackInfo.TrackType TrackType);
	
	/**
	 * 获取当前选中的某音讯分轨信息
	 * 
	 * @param trackType 音讯分轨类型
	 * @return 如果某种类型的音视频流不支持则返回null
	 */
	TrackInfo getSelectedTrack(TrackInfo.TrackType trackType);
	
	/**
	 * 选中某音讯分轨
	 * 
	 * @param trackInfo 音讯分轨信息
	 */
	void selectTrack(TrackInfo trackInfo) throws StateException, ArgumentException,
			UnsupportedException, InternalException;
}
