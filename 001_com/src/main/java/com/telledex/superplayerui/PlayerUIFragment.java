/*
 * Base class for the four mode fragments: it holds the key handling they share, and subclasses
 * supply the actions. The activity forwards its key events here. Back must be pressed twice within
 * two seconds before onDoubleClickBack runs, and a toast is shown after the first press. The space
 * key acts as a reset button and is broadcast once on press and once on release.
 */
package com.telledex.superplayerui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.telledex.mediacenter.MediaCenterStateMachine;
import com.telledex.mediacenter.R;
import com.telledex.tvguotools.util.StateProperties;
import com.telledex.utils.StringUtils;
import com.telledex.utils.LandeRelToast;

public abstract class PlayerUIFragment extends Fragment {

    private static final String TAG = "PlayerUIFragment";

    private static final int MSG_KEY_LONG_SPACE = 0x01;
    private static final int MSG_KEY_SPACE = 0x02;
    private static final int LONG_PRESS_MILISECODE = 5000;
    
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    super.handleMessage(msg);
            }
        }
    };

    public PlayerUIFragment(StateProperties prop){
    	mProp = prop;
    }

    /**
     * True for the two seconds after a first Back press; cleared either by mBackInSecondRunnable
     * or by the second press.
     */
    private boolean mBackInSecond = false; 
    private LandeRelToast mBackInSecondToast = null;
    /**
     * Set from the first space key down until its key up, so auto-repeated downs send nothing
     * more.
     */
    private boolean mIsResetPressed;
    private long mDownTime = -1;

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int repeatCount = event.getRepeatCount();
        Log.d(TAG, "onKeyDown, "+ event.getKeyCode());
        boolean isKeyHandled = false;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                // Only the first down counts, so holding Back is not taken as a double press.
                if (repeatCount == 0) {
                    isKeyHandled = onBackKey();
                }
                break;
            case KeyEvent.KEYCODE_SPACE:
                // 复位键：只在首次按下时通知
                if(!mIsResetPressed) {
                    sendResetBtnEvent(getActivity(), true, event);
                }
                mIsResetPressed = true;
                isKeyHandled = true;
                break;
            default:
                break;
        }


        return isKeyHandled;
    }

    private boolean onBackKey() {
        boolean ret = true, event = false;
        if (!mBackInSecond) {
            mBackInSecond = true;
            mBackInSecondToast = LandeRelToast.makeText(getActivity(),
                    StringUtils.getString(R.string.double_back_exit_tips), 2000L);
            // The clearing runnable is posted on the toast's view with the same 2000 ms as the
            // toast. Example: presses at 0 s and 1.5 s make a double press. A second press at 2.5
            // s finds the flag already cleared and opens a new window.
            mBackInSecondToast.getView().postDelayed(mBackInSecondRunnable, 2000);
            mBackInSecondToast.show();
        } else {
            mBackInSecond = false;
            mBackInSecondToast.getView().removeCallbacks(mBackInSecondRunnable);
            // If the subclass declines the double press, false goes back up so the activity
            // reports the key as unhandled, and the toast is left to time out.
            event = onDoubleClickBack();
            if (event) {
                if (mBackInSecondToast != null) {
                    mBackInSecondToast.cancel();
                }
            } else {
                ret = false;
            }
        }
        return ret;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyUp, "+ event.getKeyCode());
        if (KeyEvent.KEYCODE_SPACE == event.getKeyCode()) {
            // A release is sent only for a press this fragment saw. A stray key up with no down
            // sends nothing but is still consumed.
            if(mIsResetPressed) {
                sendResetBtnEvent(getActivity(), false, event);
            }
            mIsResetPressed = false;
            return true;
        }
        return false;
    }

    /**
     * The broadcast carries the press direction, the original KeyEvent and whether hotel mode is
     * on at the moment it is sent.
     */
    private void sendResetBtnEvent(Context context, boolean keyDown, KeyEvent keyEvent) {
        Intent miniLauncherIntent = new Intent("com.landerel.reset.event");
        miniLauncherIntent.putExtra("keyDown", keyDown);
        miniLauncherIntent.putExtra("keyEvent", keyEvent);
        miniLauncherIntent.putExtra("hotelMode",
                MediaCenterStateMachine.getInstance()
                        .isSpecialModeOn(MediaCenterStateMachine.SpecialMode.HOTELMODE));
        context.sendBroadcast(miniLauncherIntent);
    }

    private Runnable mBackInSecondRunnable = new Runnable() {
        
        @Override
        public void run() {
            mBackInSecond = false;
        }
    };

    public abstract void onActivityMoveToBg();

    protected abstract void onResetLongPress();

    protected abstract boolean onDoubleClickBack();

    public abstract void onHomeKey();
    
    protected StateProperties mProp;

}
