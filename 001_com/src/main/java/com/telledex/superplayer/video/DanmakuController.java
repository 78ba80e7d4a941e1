/*
 * Routes danmaku playback commands through a hierarchical state machine, so that each abstract
 * hook runs only in a state where the machine allows it. The public trigger methods only post
 * messages. The machine, started in the constructor, handles them one at a time, and a message the
 * current state declines is passed to its parent state. The expected order is initialize, then
 * prepare, then start. The subclass must call onPrepared() when its preparation finishes, which
 * moves the machine on and reports hasContent through the Callback. Commands that arrive while
 * preparing are deferred rather than dropped, and stop or destory can first save the shared
 * danmaku configuration.
 */
package com.telledex.superplayer.video;

import android.os.Message;
import android.util.Log;
import android.widget.FrameLayout;

import com.android.util.State;
import com.android.util.StateMachine;

import master.flame.danmaku.changeDanmakuInfo.DanmakuConfigInfo;
import master.flame.danmaku.changeDanmakuInfo.TheFinalDanmakuConfig;

public abstract class DanmakuController {
    private final String TAG = "DanmakuController";
    /**
     * May be null; both state entry actions check it before calling back.
     */
    private Callback mCallback;

    /**
     * Set by the subclass and read by PreparedState on entry, so it must hold its final value
     * before onPrepared() is called.
     */
    protected boolean hasContent = false;
    /**
     * Static, so every controller instance shares one switch. Only PlayingState's MSG_SHOW branch
     * reads it, and while it is false a show request is consumed without calling doShow().
     */
    private static boolean danmuSwitch = false; // 弹幕的开关
    /**
     * Nothing else in this class reads this value; the synchronized accessors are its only path in
     * and out.
     */
    private float videoSpeed = 1.0f; // 视频播放速度

    public DanmakuController(Callback callback) {
        super();
        mCallback = callback;
        // The machine is built and started here, so commands can be posted as soon as the
        // constructor returns; it begins in IdleState.
        mStateMachine = new DanmakuStateMachine();
        mStateMachine.start();
    }

    /**
     * Runs when MSG_INITIALIZE reaches IdleState, after which the machine moves to
     * InitializedState.
     */
    abstract protected void doInitialize();

    abstract protected void doSetContainter(FrameLayout container);

    /**
     * Called from InitializedState with the three strings in the order prepare() packed them;
     * until the subclass calls onPrepared(), the machine stays in PrepareingState and keeps
     * deferring playback commands.
     */
    abstract protected void doPrepare(String vid, String apiType, String cookie);

    /**
     * Receives the position carried by start(), or 0 when the message had no payload.
     */
    abstract protected void doStart(long position);

    abstract protected void doStop();

    abstract protected void doDestory();

    abstract protected void doPause();

    abstract protected void doResume();

    abstract protected void doSeekTo(long ms);

    abstract protected void doHide();

    abstract protected void doShow();

    /**
     * Called only while playing; idle and initialized states call dirUpdateDanmukuConfig(false)
     * instead, and a paused machine defers the request.
     */
    abstract protected void doChangeDanmakuConfig();

    /**
     * Checked on stop and on destroy; true makes the machine fill a fresh config from the shared
     * TheFinalDanmakuConfig and pass it to updateConfigBefExit before doStop or doDestory runs.
     */
    abstract protected boolean isNeedConfigUpdate();

    /**
     * 退出前更新弹幕的配置信息
     *
     * @param config
     */
    abstract protected void updateConfigBefExit(DanmakuConfigInfo config);

    /**
     * 弹幕配置信息发生变化时，更新信息配置
     *
     * @param isUpdate
     */
    abstract protected void dirUpdateDanmukuConfig(boolean isUpdate);

    /**
     * 启动或完全退出播放器时，更新弹幕的相关配置，以免出现播放异常
     *
     * @param isFirst
     */
    abstract protected void resetFirstTime(boolean isFirst);

    /**
     * Given the start position plus 100 when start() supplied a position.
     */
    abstract protected void setFilterPosition(long pos);

    abstract protected void recordPosition(long pos);

    abstract protected void dirUpdateAlpha(DanmakuConfigInfo config);

    abstract protected void notifyVSChanged(boolean isVideoSpeedChanged);

    /**
     * 当外界获取到弹幕控制信息的，就可以实例化弹幕所在的容器
     *
     * @param container
     */
    public void setContainter(FrameLayout container) {
        // ActiveState handles this, so it takes effect in any state after initialize(); sent while
        // idle, no state accepts it and it goes to unhandledMessage.
        Message msg = mStateMachine.obtainMessage();
        msg.what = MSG_SET_CONTAINER;
        msg.obj = container;
        mStateMachine.sendMessage(msg);
    }

    public void initialize() {
        // Only IdleState reacts to this; in any other state no state accepts it and it is
        // unhandled.
        mStateMachine.sendMessage(MSG_INITIALIZE);
    }

    public void destory() {
        // ActiveState handles it from every active sub-state, saving the config if needed, calling
        // doDestory and returning to IdleState; while already idle it is unhandled.
        mStateMachine.sendMessage(MSG_DESTORY);
    }

    protected void onPrepared() {
        // Only PrepareingState acts on this, moving to PreparedState, whose entry action fires
        // Callback.onPrepared.
        mStateMachine.sendMessage(MSG_PREPARED);
    }

    public void prepare(String vid, String apiType, String cookie) {
        Message msg = mStateMachine.obtainMessage();
        msg.what = MSG_PREPARE;
        // The three values travel in one array that InitializedState unpacks by index 0, 1 and 2.
        Object[] arr = {vid, apiType, cookie};
        msg.obj = arr;
        mStateMachine.sendMessage(msg);
    }

    public void start(long position) {
        Message msg = mStateMachine.obtainMessage();
        msg.what = MSG_START;
        // Autoboxed to Long, so PreparedState's null check always passes for messages built here;
        // start(5000) sets the filter position to 5100 and starts at 5000.
        msg.obj = position;
        mStateMachine.sendMessage(msg);
    }

    /**
     * 设置是否需要显示弹幕
     *
     * @param b
     */
    public void setDanmuSwitch(boolean b) {
        // Written directly rather than through the machine, so it affects only MSG_SHOW messages
        // handled after this call.
        danmuSwitch = b;
        Log.i(TAG, "设置弹幕的开关为: " + danmuSwitch);
    }

    public void stop() {
        mStateMachine.sendMessage(MSG_STOP);
    }

    public void pause() {
        // Deferred while preparing or prepared; in PlayingState it calls doPause and moves to
        // PausedState, and a second pause is absorbed by PausedState.
        mStateMachine.sendMessage(MSG_PAUSE);
    }

    public void resume() {
        // Only PausedState calls doResume; PlayingState consumes a resume with no action.
        mStateMachine.sendMessage(MSG_RESUME);
    }

    public void seekTo(long ms) {
        Message msg = mStateMachine.obtainMessage();
        msg.what = MSG_SEEK;
        // Boxed as Long because PlayingState and PausedState unbox it with a Long cast.
        msg.obj = ms;
        mStateMachine.sendMessage(msg);

    }

    public void hide() {
        // PausedState does not accept this, so it reaches its parent PlayingState and doHide runs
        // even while paused.
        mStateMachine.sendMessage(MSG_HIDE);
    }

    public void show(boolean isVideoSpeedChanged) {
        // The flag matters only in PausedState. True defers the show until the next state change,
        // for example a resume into PlayingState; false lets PlayingState handle it at once. Both
        // cases still depend on danmuSwitch.
        Message msg = mStateMachine.obtainMessage(MSG_SHOW, isVideoSpeedChanged);
        mStateMachine.sendMessage(msg);
    }

    protected void changeDanmakuConfig() {
        // The outcome depends on state: idle or initialized apply it through
        // dirUpdateDanmukuConfig(false), playing calls doChangeDanmakuConfig, paused defers it,
        // and preparing or prepared leave it unhandled.
        Message msg = mStateMachine.obtainMessage(MSG_CHANGE_DANMAKU_INFO);
        mStateMachine.sendMessage(msg);
    }

    /**
     * 获取视频的播放速度
     *
     * @return
     */
    public synchronized float getVideoSpeed() {
        return videoSpeed;
    }

    /**
     * Both accessors lock the controller instance, so a speed written on one thread is visible to
     * a reader on another.
     */
    public synchronized void setVideoSpeed(float videoSpeed) {
        this.videoSpeed = videoSpeed;
    }

    /**
     * Both methods are called from state entry actions: onPrepared on entering PreparedState, and
     * onPlaying on entering PlayingState from PreparedState.
     */
    public interface Callback {
        void onPrepared(boolean hasContent);

        void onPlaying();
    }

    /**
     * Assigned and started in the constructor; every public command except the switch and speed
     * accessors goes through it.
     */
    private DanmakuStateMachine mStateMachine;

    /**
     * Private message codes; msgToString maps each one back to its name for logging.
     */
    private static final int MSG_SET_CONTAINER = 0xAB01;
    private static final int MSG_INITIALIZE = 0xAB02;
    private static final int MSG_DESTORY = 0xAB03;
    private static final int MSG_PREPARE = 0xAB04;
    private static final int MSG_PREPARED = 0xAB05;
    private static final int MSG_START = 0xAB06;
    private static final int MSG_STOP = 0xAB07;
    private static final int MSG_PAUSE = 0xAB08;
    private static final int MSG_RESUME = 0xAB09;
    private static final int MSG_SEEK = 0xAB010;
    private static final int MSG_HIDE = 0xAB011;
    private static final int MSG_SHOW = 0xAB012;

    /**
     * 当弹幕信息发生变化时，通知弹幕更新信息
     */
    private static final int MSG_CHANGE_DANMAKU_INFO = 0xAB013;

    /**
     * IdleState and ActiveState are roots. InitializedState and RunningState sit under
     * ActiveState; PrepareingState, PreparedState and PlayingState sit under RunningState;
     * PausedState sits under PlayingState. A state that returns false passes the message to its
     * parent, so ActiveState's container and destroy handling and RunningState's stop handling
     * apply across their whole subtrees.
     */
    private class DanmakuStateMachine extends StateMachine {
        private static final String TAG = "DanmuSM";

        /**
         * Any code without a case is logged with no name.
         */
        private String msgToString(int msg) {
            String str = "";
            switch (msg) {
                case MSG_SET_CONTAINER:
                    str = "MSG_SET_CONTAINER";
                    break;
                case MSG_INITIALIZE:
                    str = "MSG_INITIALIZE";
                    break;
                case MSG_DESTORY:
                    str = "MSG_DESTORY";
                    break;
                case MSG_PREPARE:
                    str = "MSG_PREPARE";
                    break;
                case MSG_PREPARED:
                    str = "MSG_PREPARED";
                    break;
                case MSG_START:
                    str = "MSG_START";
                    break;
                case MSG_STOP:
                    str = "MSG_STOP";
                    break;
                case MSG_PAUSE:
                    str = "MSG_PAUSE";
                    break;
                case MSG_RESUME:
                    str = "MSG_RESUME";
                    break;
                case MSG_SEEK:
                    str = "MSG_SEEK";
                    break;
                case MSG_HIDE:
                    str = "MSG_HIDE";
                    break;
                case MSG_SHOW:
                    str = "MSG_SHOW";
                    break;
                case MSG_CHANGE_DANMAKU_INFO:
                    str = "MSG_CHANGE_DANMAKU_INFO";
                    break;
            }
            return str;
        }

        private IdleState mIdleState;
        private ActiveState mActiveState;
        private InitializedState mInitializedState;
        private RunningState mRunningState;
        private PrepareingState mPrepareingState;
        private PreparedState mPreparedState;
        private PlayingState mPlayingState;
        private PausedState mPausedState;

        public DanmakuStateMachine() {
            super("DanmakuStateMachine");
            // Enables the machine's own debug logging on top of the per-state log lines.
            setDbg(true);
            mIdleState = new IdleState();
            mActiveState = new ActiveState();
            mInitializedState = new InitializedState();
            mRunningState = new RunningState();
            mPrepareingState = new PrepareingState();
            mPreparedState = new PreparedState();
            mPlayingState = new PlayingState();
            mPausedState = new PausedState();

            // The second argument of addState names the parent state.
            addState(mIdleState);
            addState(mActiveState);
            addState(mInitializedState, mActiveState);
            addState(mRunningState, mActiveState);
            addState(mPrepareingState, mRunningState);
            addState(mPreparedState, mRunningState);
            addState(mPlayingState, mRunningState);
            addState(mPausedState, mPlayingState);
            setInitialState(mIdleState);
        }

        @Override
        protected void unhandledMessage(Message msg) {
            super.unhandledMessage(msg);
        }

        private class IdleState extends State {
            @Override
            public void enter() {
                Log.i(TAG, "enter IdleState");
            }

            @Override
            public boolean processMessage(Message msg) {
                Log.i(TAG, "IdleState process msg:" + msgToString(msg.what));
                boolean ret = false;
                // Only MSG_INITIALIZE leaves IdleState; apart from a config change, anything else
                // is unhandled because IdleState has no parent.
                switch (msg.what) {
                    case MSG_INITIALIZE:
                        doInitialize();
                        transitionTo(mInitializedState);
                        ret = true;
                        break;
                    //IDLE状态下，如果收到改变弹幕配置信息的就先处理一下
                    case MSG_CHANGE_DANMAKU_INFO:
                        dirUpdateDanmukuConfig(false);
                        ret = true;
                        break;
                }
                return ret;
            }

            @Override
            public void exit() {
                Log.i(TAG, "exit IdleState");
            }
        }

        private class ActiveState extends State {
            @Override
            public void enter() {
                Log.i(TAG, "enter ActiveState");
            }

            @Override
            public boolean processMessage(Message msg) {
                Log.i(TAG, "ActiveState process msg:" + msgToString(msg.what));
                boolean ret = false;
                switch (msg.what) {
                    case MSG_SET_CONTAINER:
                        doSetContainter((FrameLayout) msg.obj);
                        ret = true;
                        break;
                    case MSG_DESTORY:
                        // The config is copied from the shared TheFinalDanmakuConfig singleton
                        // into a fresh object before doDestory runs; RunningState repeats the same
                        // sequence for stop.
                        if (isNeedConfigUpdate()) {
                            Log.i(TAG, "退出之前更新弹幕配置信息");
                            TheFinalDanmakuConfig.getInstance().setNeedSendMessage(true);
                            final DanmakuConfigInfo config = new DanmakuConfigInfo();
                            TheFinalDanmakuConfig.getInstance().getConfig(config, true);
                            updateConfigBefExit(config);
                        }
                        doDestory();
                        // Moving to IdleState exits every active state, so a later initialize()
                        // starts the cycle again.
                        transitionTo(mIdleState);
                        ret = true;
                        break;
                }
                return ret;
            }

            @Override
            public void exit() {
                Log.i(TAG, "exit ActiveState");
            }
        }

        private class InitializedState extends State {

            @Override
            public void enter() {
                Log.i(TAG, "enter InitializedState");
            }

            @Override
            public boolean processMessage(Message msg) {
                Log.i(TAG, "InitializedState process msg:" + msgToString(msg.what));
                boolean ret = false;
                switch (msg.what) {
                    case MSG_PREPARE:
                        // The casts rely on the array built by prepare().
                        Object[] arr = (Object[]) msg.obj;
                        doPrepare((String) arr[0], (String) arr[1], (String) arr[2]);
                        // Until onPrepared() posts MSG_PREPARED, the next state defers start,
                        // pause, resume, seek, hide and show.
                        transitionTo(mPrepareingState);
                        ret = true;
                        break;
                    case MSG_CHANGE_DANMAKU_INFO:
                        dirUpdateDanmukuConfig(false);
                        ret = true;
                        break;
                }
                return ret;
            }

            @Override
            public void exit() {
                Log.i(TAG, "exit InitializedState");
            }
        }

        private class RunningState extends State {
            @Override
            public void enter() {
                Log.i(TAG, "enter RunningState");
            }

            @Override
            public boolean processMessage(Message msg) {
                Log.i(TAG, "RunningState process msg:" + msgToString(msg.what));
                boolean ret = false;
                switch (msg.what) {
                    case MSG_STOP:
                        if (isNeedConfigUpdate()) {
                            Log.i(TAG, "退出之前更新弹幕配置信息");
                            TheFinalDanmakuConfig.getInstance().setNeedSendMessage(true);
                            final DanmakuConfigInfo config = new DanmakuConfigInfo();
                            TheFinalDanmakuConfig.getInstance().getConfig(config, true);
                            updateConfigBefExit(config);
                        }
                        // The machine returns to InitializedState rather than IdleState, so
                        // prepare() can be called again without another initialize().
                        doStop();
                        transitionTo(mInitializedState);
                        ret = true;
                        break;
                }
                return ret;
            }

            @Override
            public void exit() {
                Log.i(TAG, "exit RunningState");
            }
        }

        private class PrepareingState extends State {
            @Override
            public void enter() {
                Log.i(TAG, "enter PrepareingState");
            }

            @Override
            public boolean processMessage(Message msg) {
                Log.i(TAG, "PrepareingState process msg:" + msgToString(msg.what));
                boolean ret = false;
                switch (msg.what) {
                    case MSG_PREPARED:
                        transitionTo(mPreparedState);
                        ret = true;
                        break;
                    case 231:
                    case MSG_START:
                    case MSG_PAUSE:
                    case MSG_RESUME:
                    case MSG_SEEK:
                    case MSG_HIDE:
                    case MSG_SHOW:
                        // Deferred messages are delivered again after the next transition. For
                        // example, start(0) followed by seekTo(3000) during preparation gives:
                        // start handled in PreparedState, then seek deferred once more and handled
                        // in PlayingState.
                        deferMessage(msg);
                        ret = true;
                        break;
                }
                return ret;
            }

            @Override
            public void exit() {
                Log.i(TAG, "exit PrepareingState");
            }
        }

        private class PreparedState extends State {
            @Override
            public void enter() {
                Log.i(TAG, "enter PreparedState");
                // hasContent is read at this moment, after the subclass has posted MSG_PREPARED.
                if (mCallback != null) {
                    mCallback.onPrepared(hasContent);
                }
            }

            @Override
            public boolean processMessage(Message msg) {
                Log.i(TAG, "PreparedState process msg:" + msgToString(msg.what));
                boolean ret = false;
                switch (msg.what) {
                    case MSG_START:
                        long startTime = 0L;
                        // A null payload skips the filter and starts at 0; start(5000) gives
                        // setFilterPosition(5100) and doStart(5000).
                        if (msg.obj != null) {
                            startTime = (Long) msg.obj;
                            Log.i(TAG, "set danmu filter position");
                            setFilterPosition(startTime + 100);
                        }

                        Log.i(TAG, "开播的位置: " + startTime);
                        doStart(startTime);
                        transitionTo(mPlayingState);
                        ret = true;
                        break;
                    // MSG_START is absent here because this state handles it above; the remaining
                    // commands wait for PlayingState.
                    case 231:
                    case MSG_PAUSE:
                    case MSG_RESUME:
                    case MSG_SEEK:
                    case MSG_HIDE:
                    case MSG_SHOW:
                        deferMessage(msg);
                        ret = true;
                        break;

                }
                return ret;
            }

            @Override
            public void exit() {
                Log.i(TAG, "exit PreparedState");
            }
        }

        private class PlayingState extends State {
            @Override
            public void enter() {
                Log.i(TAG, "enter PlayingState");
                if (mCallback != null) {
                    mCallback.onPlaying();
                }
            }

            @Override
            public boolean processMessage(Message msg) {
                Log.i(TAG, "PlayingState process msg:" + msgToString(msg.what));
                boolean ret = false;
                switch (msg.what) {
                    case MSG_SEEK:
                        // Seeking keeps the machine in PlayingState.
                        doSeekTo((Long) msg.obj);
                        ret = true;
                        break;
                    case MSG_PAUSE:
                        doPause();
                        transitionTo(mPausedState);
                        ret = true;
                        break;
                    case MSG_RESUME:

                        ret = true;
                        break;
                    case MSG_HIDE:
                        doHide();
                        ret = true;
                        break;
                    case MSG_SHOW:
                        /**
                         * 根据全局弹幕开关决定是否展示弹幕
                         */
                        if (danmuSwitch) {
                            doShow();
                        }
                        ret = true;
                        break;
                    case MSG_CHANGE_DANMAKU_INFO:
                        doChangeDanmakuConfig();
                        ret = true;
                        break;

                }
                return ret;
            }

            @Override
            public void exit() {
                Log.i(TAG, "exit PlayingState");
            }
        }

        private class PausedState extends State {
            @Override
            public void enter() {
                Log.d(TAG, "enter the PausedState");
            }

            @Override
            public boolean processMessage(Message msg) {
                Log.i(TAG, "PausedState process msg:" + msgToString(msg.what));
                boolean ret = false;
                switch (msg.what) {
                    case MSG_RESUME:
                        doResume();
                        transitionTo(mPlayingState);
                        ret = true;
                        break;
                    case MSG_PAUSE:
                        ret = true;
                        break;
                    case MSG_SEEK:
                        // doPause follows the seek so the layer stays paused after the jump, and
                        // the machine remains in PausedState.
                        doSeekTo((Long) msg.obj);
                        doPause();
                        ret = true;
                        break;
                    case MSG_SHOW:
                        /**
                         * 如果这个时候弹幕进行了展示，就先缓一缓，等等下一个状态
                         */
                        boolean isVideoSpeedChanged = (boolean) msg.obj;
                        // When false, ret stays false and the parent PlayingState handles the show
                        // at once, subject to danmuSwitch.
                        if (isVideoSpeedChanged) {
                            Log.i(TAG, "显示弹幕由视频播放加速引起的，留给下一个状态处理");
                            deferMessage(msg);
                            ret = true;
                        } else {
                            Log.i(TAG, "显示弹幕不是由视频播放速度引起的，直接给父状态处理");
                        }
                        break;
                    case MSG_CHANGE_DANMAKU_INFO:
                        // Config changes wait until the machine leaves PausedState.
                        deferMessage(msg);
                        ret = true;
                        break;
                    // Left unhandled so the parent PlayingState runs doHide; every other code also
                    // falls to the parent.
                    case MSG_HIDE:
                    default:
                        break;
                }

                return ret;
            }

            @Override
            public void exit() {
                Log.i(TAG, "exit PausedState");
            }
        }
    }
}
