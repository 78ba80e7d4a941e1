package com.android.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A hierarchical state machine run by a Handler on its own thread. A message goes to the current
 * state and up through its parents until one handles it. transitionTo() takes effect once the
 * message is handled: states are exited up to the common parent and entered down to the target,
 * then the deferred messages are put back at the front of the queue.
 */
public class StateMachine {

    private static final int SM_INIT_CMD = -2;
    private static final int SM_QUIT_CMD = -1;
    private static final Object sSmObj = new Object();

    private final String mName;
    private HandlerThread mSmThread;
    private final Handler mHandler;
    private final Map<State, State> mParents = new HashMap<State, State>();
    private final List<State> mActiveStates = new ArrayList<State>();
    private final List<Message> mDeferredMessages = new ArrayList<Message>();
    private final State mHaltingState = new State();
    private State mInitialState;
    private State mDestState;
    private Message mCurrentMessage;
    private boolean mStarted;
    private boolean mHalted;
    private boolean mDbg;

    protected StateMachine(String name) {
        mSmThread = new HandlerThread(name);
        mSmThread.start();
        mName = name;
        mHandler = new SmHandler(mSmThread.getLooper());
    }

    private class SmHandler extends Handler {
        SmHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            StateMachine.this.handleMessage(msg);
        }
    }

    public final void addState(State state, State parent) {
        if (parent != null && !mParents.containsKey(parent)) {
            addState(parent, null);
        }
        mParents.put(state, parent);
    }

    public final void addState(State state) {
        addState(state, null);
    }

    public final void setInitialState(State initialState) {
        mInitialState = initialState;
    }

    public final Message getCurrentMessage() {
        return mCurrentMessage;
    }

    public final State getCurrentState() {
        return mActiveStates.isEmpty() ? null : mActiveStates.get(mActiveStates.size() - 1);
    }

    public final void transitionTo(State destState) {
        mDestState = destState;
    }

    public final void transitionToHaltingState() {
        mDestState = mHaltingState;
    }

    /** Keeps a copy of msg to be handled again after the next transition. */
    public final void deferMessage(Message msg) {
        mDeferredMessages.add(Message.obtain(msg));
    }

    /** Drops every deferred message. */
    public final void cleanDeferMessage() {
        for (Message msg : mDeferredMessages) {
            msg.recycle();
        }
        mDeferredMessages.clear();
    }

    protected void unhandledMessage(Message msg) {
        if (mDbg) {
            Log.e(mName, " - unhandledMessage: msg.what=" + msg.what);
        }
    }

    protected void haltedProcessMessage(Message msg) {
    }

    protected void onHalting() {
    }

    public final Handler getHandler() {
        return mHandler;
    }

    public final Message obtainMessage() {
        return Message.obtain(mHandler);
    }

    public final Message obtainMessage(int what) {
        return Message.obtain(mHandler, what);
    }

    public final Message obtainMessage(int what, Object obj) {
        return Message.obtain(mHandler, what, obj);
    }

    public final Message obtainMessage(int what, int arg1) {
        return Message.obtain(mHandler, what, arg1, 0);
    }

    public final Message obtainMessage(int what, int arg1, int arg2, Object obj) {
        return Message.obtain(mHandler, what, arg1, arg2, obj);
    }

    public void sendMessage(int what) {
        mHandler.sendMessage(obtainMessage(what));
    }

    public void sendMessage(int what, Object obj) {
        mHandler.sendMessage(obtainMessage(what, obj));
    }

    public void sendMessage(int what, int arg1) {
        mHandler.sendMessage(obtainMessage(what, arg1));
    }

    public void sendMessage(int what, int arg1, int arg2) {
        mHandler.sendMessage(obtainMessage(what, arg1, arg2, null));
    }

    public void sendMessage(int what, int arg1, int arg2, Object obj) {
        mHandler.sendMessage(obtainMessage(what, arg1, arg2, obj));
    }

    public void sendMessage(Message msg) {
        mHandler.sendMessage(msg);
    }

    public void sendMessageDelayed(int what, long delayMillis) {
        mHandler.sendMessageDelayed(obtainMessage(what), delayMillis);
    }

    public void sendMessageDelayed(int what, int arg1, long delayMillis) {
        mHandler.sendMessageDelayed(obtainMessage(what, arg1, 0, null), delayMillis);
    }

    public void sendMessageDelayed(int what, Object obj, long delayMillis) {
        mHandler.sendMessageDelayed(obtainMessage(what, obj), delayMillis);
    }

    protected final void removeMessages(int what) {
        mHandler.removeMessages(what);
    }

    public final void quit() {
        mHandler.sendMessage(obtainMessage(SM_QUIT_CMD, sSmObj));
    }

    public void setDbg(boolean dbg) {
        mDbg = dbg;
    }

    public void start() {
        mHandler.sendMessageAtFrontOfQueue(obtainMessage(SM_INIT_CMD, sSmObj));
    }

    private void log(String s) {
        Log.d(mName, s);
    }

    private void handleMessage(Message msg) {
        mCurrentMessage = msg;
        if (msg.obj == sSmObj && msg.what == SM_INIT_CMD) {
            mStarted = true;
            if (mInitialState != null) {
                mDestState = mInitialState;
            }
        } else if (msg.obj == sSmObj && msg.what == SM_QUIT_CMD) {
            exitTo(-1);
            cleanDeferMessage();
            mSmThread.quit();
            return;
        } else if (!mStarted) {
            Log.e(mName, "message " + msg.what + " before start()");
            return;
        } else if (mHalted) {
            haltedProcessMessage(msg);
            return;
        } else {
            if (mDbg) {
                log("handleMessage: " + getCurrentState() + " msg.what=" + msg.what);
            }
            int i = mActiveStates.size() - 1;
            while (i >= 0 && !mActiveStates.get(i).processMessage(msg)) {
                i--;
            }
            if (i < 0) {
                unhandledMessage(msg);
            }
        }
        performTransitions();
    }

    private void performTransitions() {
        boolean moved = false;
        while (mDestState != null) {
            State dest = mDestState;
            mDestState = null;
            moved = true;
            if (dest == mHaltingState) {
                exitTo(-1);
                mHalted = true;
                onHalting();
                break;
            }
            List<State> path = new ArrayList<State>();
            for (State s = dest; s != null; s = mParents.get(s)) {
                path.add(0, s);
            }
            int common = 0;
            while (common < path.size() && common < mActiveStates.size()
                    && path.get(common) == mActiveStates.get(common)) {
                common++;
            }
            exitTo(common - 1);
            for (int i = common; i < path.size(); i++) {
                mActiveStates.add(path.get(i));
                if (mDbg) {
                    log("enter " + path.get(i).getName());
                }
                path.get(i).enter();
            }
        }
        if (moved) {
            for (int i = mDeferredMessages.size() - 1; i >= 0; i--) {
                mHandler.sendMessageAtFrontOfQueue(mDeferredMessages.get(i));
            }
            mDeferredMessages.clear();
        }
    }

    /** Exits the active states above index last, deepest first. */
    private void exitTo(int last) {
        for (int i = mActiveStates.size() - 1; i > last; i--) {
            State s = mActiveStates.remove(i);
            if (mDbg) {
                log("exit " + s.getName());
            }
            s.exit();
        }
    }
}
