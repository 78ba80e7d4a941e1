/*
 * Shows a mirrored video stream on a SurfaceView that is resized to keep the source's aspect ratio
 * inside a full-size FrameLayout. The constructor reads a controller from the shared
 * StateProperties under "m_controller". Once the surface exists, its Surface is handed to that
 * controller, and back long-press, double back, the home key and moving to the background all call
 * finish on it. The picture size comes from the "m_mirror_size" property: syncWithProp registers
 * the fragment as an observer and applies the current value. Layout changes of the container
 * reapply the size, because the fit depends on the container's measured size, and onDestroy
 * removes the observer again.
 */
package com.telledex.superplayerui.mirror;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telledex.superplayer.PlayerPropObserver;
import com.telledex.superplayer.mirror.MirrorModule;
import com.telledex.superplayerui.PlayerUIFragment;
import com.telledex.tvguotools.util.StateProperties;

public class MirrorUIFragment extends PlayerUIFragment implements
        PlayerPropObserver, SurfaceHolder.Callback, View.OnLayoutChangeListener {
    public static final String TAG = "MirrorUIFragment";
    /**
     * Read once at construction and possibly null; every key and surface hook checks it before
     * use, so with no controller they do nothing with it.
     */
    private MirrorModule.MirrorController mController;
    private FrameLayout mLayout;
    private SurfaceView mSurfaceView;

    public MirrorUIFragment(StateProperties prop) {
        super(prop);
        // Because this runs in the constructor, the properties must already hold the controller
        // under this key when the fragment is built; a later value under the key is not seen.
        mController = (MirrorModule.MirrorController) mProp.get("m_controller");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, hashCode() + " onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, hashCode() + " onDestroy");
        super.onDestroy();
        // Undoes the addObserver made in syncWithProp, so the properties stop calling
        // onMirrorSizeChanged on a destroyed fragment.
        mProp.removeObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, hashCode() + " onCreateView");
        // initView must run before syncWithProp, because onMirrorSizeChanged reaches setMirrorSize
        // and resetMirrorSize, which use mSurfaceView and mLayout.
        View v = initView();
        syncWithProp();
        return v;
    }

    @Override
    public void onStart() {
        Log.d(TAG, hashCode() + " onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d(TAG, hashCode() + " onStop");
        super.onStop();
    }

    @Override
    public void onResume() {
        Log.d(TAG, hashCode() + " onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, hashCode() + " onPause");
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, hashCode() + " onAttach");
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        Log.d(TAG, hashCode() + " onDetach");
        super.onDetach();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, hashCode() + " onKeyDown, " + event.getKeyCode());
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(TAG, hashCode() + " onKeyUp, " + event.getKeyCode());
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResetLongPress() {
        // 监听长按返回键
        if (mController != null) {
            mController.finish();
        }
    }

    @Override
    protected boolean onDoubleClickBack() {
        // 监听双击返回键
        boolean ret = false;

        if (mController != null) {
            mController.finish();
            // Reports the back press as handled only when there was a controller to finish; with
            // none it returns false.
            ret = true;
        }

        return ret;
    }

    @Override
    public void onHomeKey() {
        Log.d(TAG, hashCode() + " onHomeKey");
        // 监听home键
        if (mController != null) {
            mController.finish();
        }
    }

    @Override
    public void onActivityMoveToBg() {
        Log.d(TAG, hashCode() + " onActivityMoveToBg");
        // 移动到后台运行
        if (mController != null) {
            mController.finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, hashCode() + " surfaceCreated");
        if (mController != null) {
            // The surface is handed over only on creation; surfaceChanged and surfaceDestroyed
            // just log, so the controller is not told when the surface goes away.
            mController.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, hashCode() + " surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, hashCode() + " surfaceDestroyed");
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
            int oldTop, int oldRight, int oldBottom) {
        int oldW = oldRight - oldLeft;
        int oldH = oldBottom - oldTop;
        int w = right - left;
        int h = bottom - top;
        Log.d(TAG, hashCode() + " onLayoutChange, w:" + w + ", h:" + h);

        // Only a real change of the container's width or height reapplies the size. The first
        // layout from 0x0 to the real size passes this check, and that matters because
        // setMirrorSize falls back to full size while the container still measures zero.
        if (oldW != w || oldH != h) {
            // The cast requires the property to hold an int[] or null.
            int[] size = (int[]) mProp.get("m_mirror_size");
            onMirrorSizeChanged(size);
        }
    }

    @StateProperties.PropObserver.BindProp("m_mirror_size")
    @StateProperties.PropObserver.InMainThread
    public void onMirrorSizeChanged(int[] size) {
        Log.d(TAG, hashCode() + " onMirrorSizeChanged, value:" + size);
        // A null array or a zero in either slot means no usable size, so the surface goes back to
        // filling the container. A non-null array must have at least two elements: width first,
        // then height.
        if (size == null || size[0] == 0 || size[1] == 0) {
            resetMirrorSize();
        } else {
            setMirrorSize(size[0], size[1]);
        }
    }

    private View initView() {
        mLayout = new FrameLayout(getActivity());
        mSurfaceView = new SurfaceView(getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Centre gravity keeps the surface in the middle once setMirrorSize shrinks one dimension,
        // leaving equal bars on both sides.
        layoutParams.gravity = Gravity.CENTER;
        mSurfaceView.setLayoutParams(layoutParams);
        mSurfaceView.getHolder().addCallback(MirrorUIFragment.this);
        mLayout.addView(mSurfaceView);
        mLayout.addOnLayoutChangeListener(this);
        return mLayout;
    }

    private void syncWithProp() {
        Log.d(TAG, hashCode() + " syncWithProp");
        mProp.addObserver(this);
        // With the default null, a missing key takes the reset path in onMirrorSizeChanged.
        int[] size = (int[]) mProp.get("m_mirror_size", null);
        onMirrorSizeChanged(size);
    }

    private void resetMirrorSize() {
        ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mSurfaceView.setLayoutParams(lp);
        Log.d(TAG, "reset surface");
    }

    private void setMirrorSize(int movieWidth, int movieHeight) {
        if (movieWidth == 0 || movieHeight == 0) {
            return;
        }
        ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
        final int viewWidth = mLayout.getWidth();
        final int viewHeight = mLayout.getHeight();
        Log.d(TAG, "viewWidth=" + viewWidth + ", viewHeight=" + viewHeight);
        // Before the first layout the container measures 0, so the surface fills it for now;
        // onLayoutChange applies the real fit once the size is known.
        if (viewWidth == 0 || viewHeight == 0) {
            resetMirrorSize();
            return;
        }
        float movieRatio = (float) movieWidth / (float) movieHeight;
        float virtualRatio = (float) movieWidth / (float) viewWidth;
        float virtualRatioVertical = (float) movieHeight / (float) viewHeight;
        boolean more = false;
        // The side where the source overshoots the view most is fitted exactly. For a 1280x720
        // source in a 1920x1200 view, 0.667 > 0.6, so the width becomes 1920 and the height
        // 1920/1.778 = 1080. For a 720x1280 source in a 1920x1080 view, 0.375 < 1.185, so the
        // height becomes 1080 and the width 0.5625*1080, truncated to 607.
        if (virtualRatio > virtualRatioVertical) {
            more = true;
        }
        if (more) {
            lp.width = viewWidth;
            lp.height = (int) (viewWidth / movieRatio);
        } else {
            lp.width = (int) (movieRatio * viewHeight);
            lp.height = viewHeight;
        }
        mSurfaceView.setLayoutParams(lp);
        Log.d(TAG, "set surface view size, lp.width = " + lp.width + ", lp.height = " + lp.height);
    }
}
