/*
 * Shows a looping carousel of items in a FrameLayout by keeping a fixed ring of five child views
 * (one when there is a single item) and rebinding them as the selection moves, so any item count
 * scrolls endlessly. A GalleryViewFactory creates and binds the children, a GalleryLayoutManager
 * positions and animates them, and GalleryChangeListeners hear when a selection begins and ends.
 * setItemCount builds the ring once the view has a size. D-pad keys or the auto-switch timer call
 * selectLeft or selectRight, which reassign view roles and start the layout manager's animation.
 * finishSelected then rebinds the preload slot and re-arms the timer; without it the auto-switch
 * stops after one step. Each child carries an ItemInfo tag holding its fixed ring slot and its
 * current data position.
 */
package com.landerel.app.widget.infinitegallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.landerel.app.R;
import com.telledex.utils.CompatUtils;

import java.util.ArrayList;
import java.util.List;

public class InfiniteGallery extends FrameLayout {
    /**
     * Direction values passed to the layout manager and stored in mCurrentSelectDirection; 0 there
     * means no move has happened yet.
     */
    public static final int LEFT = 1;
    public static final int RIGHT = 2;

    /**
     * Ring size. getCorrectViewPosition and finishSelected hard-code 4, 3 and 2 from it, so
     * changing this alone breaks the wrap-around.
     */
    private static final int PREDICT_CHILD_COUNT = 5;

    /**
     * Child size in pixels from the item_width and item_height attributes, 0 when none are given;
     * every child is laid out at this size, centred.
     */
    private int itemWidth;
    private int itemHeight;
    /**
     * Number of data items: above 1 a five-view ring is used, exactly 1 gives a single child, and
     * 0 or less gives no children.
     */
    private int itemCount = 0;

    private GalleryViewFactory factory;

    /**
     * Ring slot (0 to 4) of the centre view; it is set to 2 for a full ring and 0 for a single
     * child, and is stepped by one with wrap-around on each move.
     */
    private int mCenterViewPosition = 0;

    /**
     * Roles assigned by the last selectLeft or selectRight: the new centre, the old centre, the
     * view that enters and the view that leaves; all are handed to the layout manager's select.
     */
    private View selectedView;
    private View unSelectedView;
    private View inView;
    private View outView;
    private GalleryLayoutManager mLayoutManager;

    /**
     * Delay in milliseconds between automatic steps to the right, which the autoSwitchInterval
     * attribute can override.
     */
    private long mAutoSwitchInterval = 5000;
    private boolean mAutoSwitch = false;

    /**
     * LEFT or RIGHT from the last move; finishSelected reads it to pick which slot to rebind and
     * which way to shift its data.
     */
    private int mCurrentSelectDirection;

    /**
     * Listeners are called in insertion order; duplicates are allowed and each registration is
     * notified.
     */
    private List<GalleryChangeListener> changeListeners = new ArrayList<GalleryChangeListener>();

    public InfiniteGallery(Context context) {
        super(context);
        initAttrs(context, null);
    }

    public InfiniteGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public InfiniteGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(context, attrs);
    }

    /**
     * Makes the gallery focusable so it can receive D-pad key events, then reads the item size and
     * switch interval from XML attributes; with no attributes the size stays 0 by 0 and the
     * interval keeps its 5000 ms default.
     */
    public void initAttrs(Context context, AttributeSet attrs) {
        setFocusable(true);
        setFocusableInTouchMode(true);

        if (attrs == null) {
            itemWidth = 0;
            itemHeight = 0;
        } else {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.InfiniteGallery);
            // Each size is first read as a dimension resource reference, and only then as a raw
            // dimension defaulting to 0.
            int resId = ta.getResourceId(R.styleable.InfiniteGallery_item_width, -1);
            if (resId == -1) {
                itemWidth = ta.getDimensionPixelSize(R.styleable.InfiniteGallery_item_width, 0);
            } else {
                itemWidth = getResources().getDimensionPixelSize(resId);
            }
            resId = ta.getResourceId(R.styleable.InfiniteGallery_item_height, -1);
            if (resId == -1) {
                itemHeight = ta.getDimensionPixelSize(R.styleable.InfiniteGallery_item_height, 0);
            } else {
                itemHeight = getResources().getDimensionPixelSize(resId);
            }
            // Read as a plain integer of milliseconds, since it goes straight to postDelayed.
            mAutoSwitchInterval = ta.getInteger(R.styleable.InfiniteGallery_autoSwitchInterval, 5000);
            ta.recycle();
        }
    }

    /**
     * Rebuilds every child from scratch for the current itemCount. It creates and binds each view
     * and stacks them visually. If a layout manager is set, it also marks the centre as selected
     * and hands the manager the four neighbour roles; without a manager, selectedView is not
     * updated here.
     */
    private void setupChildViews() {
        removeAllViews();

        int childCount;
        if (itemCount > 1) {
            childCount = PREDICT_CHILD_COUNT;
        } else {
            childCount = itemCount;
        }

        if (childCount < 1) { // don't have data, don't add anything
            return;
        }

        // For itemCount 10, slots 0 to 4 get data positions 8, 9, 0, 1, 2 from getDataPosition, so
        // item 0 starts in the centre with two items loaded on each side.
        mCenterViewPosition = childCount > 1 ? 2 : 0;
        View centerChildView = null;
        for (int i = 0; i < childCount; i++) {
            View childView = factory.createView();
            // A lone item has no neighbours, so its background is cleared through CompatUtils.
            if (childCount <= 1) {
                CompatUtils.setBackgroundCompat(childView, null);
            }
            // The tag is in place before bindView runs; a child's slot number never changes
            // afterwards, only its data position does.
            childView.setTag(R.id.poster_info_tag,
                    new ItemInfo(i, getDataPosition(i)));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(itemWidth,
                    itemHeight);
            lp.gravity = Gravity.CENTER;
            addView(childView, lp);
            factory.bindView(getDataPosition(i), childView);
            if (i == mCenterViewPosition) {
                centerChildView = childView;
            }
        }

        /**
         * we need bring visible views(center, right, left) to front
         */
        bringVisibleViewToFront(mCenterViewPosition);

        if (null != mLayoutManager) {
            selectedView = centerChildView;
            for (GalleryChangeListener listener : changeListeners) {
                listener.onBeginSelectGallery(centerChildView);
            }

            View leftView = null;
            View rightView = null;
            View leftPreloadView = null;
            View rightPreloadView = null;
            // Children are matched by their tagged slot, not by index, because bringToFront has
            // already reordered them. With a single child all four neighbours stay null.
            for (int i = 0; i < childCount; i++) {
                View childView = getChildAt(i);
                ItemInfo info = (ItemInfo) childView.getTag(R.id.poster_info_tag);
                if (info.getViewPosition() == mCenterViewPosition - 1) {
                    leftView = childView;
                } else if (info.getViewPosition() == mCenterViewPosition - 2) {
                    leftPreloadView = childView;
                } else if (info.getViewPosition() == mCenterViewPosition + 1) {
                    rightView = childView;
                } else if (info.getViewPosition() == mCenterViewPosition + 2) {
                    rightPreloadView = childView;
                }
            }
            // ready is bracketed by onBeginSelectGallery and onEndSelectGallery, so listeners see
            // the initial centre as a complete selection.
            mLayoutManager.ready(selectedView, leftView, rightView, leftPreloadView, rightPreloadView);
            for (GalleryChangeListener listener : changeListeners) {
                listener.onEndSelectGallery(centerChildView);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mLayoutManager != null) {
            mLayoutManager.updateParentSize(this, w, h);
        }
    }

    /**
     * Maps a ring slot to a data position as slot minus 2, modulo itemCount, wrapping as many
     * times as small counts need. With itemCount 2, slot 4 gives 2 and then 0; with itemCount 1,
     * slot 0 gives -2, then -1, then 0. It needs itemCount of at least 1, which setupChildViews
     * checks before calling it.
     */
    private int getDataPosition(int position) {
        position -= 2;
        if (position < 0) {
            do {
                position += itemCount;
            } while (position < 0);
        } else if (position > itemCount - 1) {
            do {
                position -= itemCount;
            } while (position > itemCount - 1);
        }
        return position;
    }

    /**
     * set GalleryViewFactory
     */
    public void setGalleryViewFactory(GalleryViewFactory factory) {
        this.factory = factory;
    }

    public void addGalleryChangeListener(GalleryChangeListener listener) {
        changeListeners.add(listener);
    }

    public void removeGalleryChangeListener(GalleryChangeListener listener) {
        changeListeners.remove(listener);
    }

    public void setLayoutManager(GalleryLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
    }

    /**
     * set items count
     */
    public boolean setItemCount(int itemCount) {
        // The factory must come first, because building the children calls createView and
        // bindView.
        if (factory == null) {
            throw new IllegalStateException(
                    "GalleryViewFactory has not set");
        }
        this.itemCount = itemCount;

        // If the view is not measured yet, the build waits for the next global layout; the
        // listener removes itself first so it runs only once.
        if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            setupChildViews();
        } else {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    setupChildViews();
                }
            });
        }

        // The result is always true.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handleFlag = false;
        // Holding the key for more than a second switches the layout manager to its quick
        // animation; key repeats post the runnable again, and onKeyUp cancels all pending copies.
        // With one item or fewer the keys fall through to FrameLayout.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && itemCount > 1) {
            postDelayed(triggerQuickAnimatoRunnable, 1000);
            selectLeft();
            handleFlag = true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && itemCount > 1) {
            postDelayed(triggerQuickAnimatoRunnable, 1000);
            selectRight();
            handleFlag = true;
        } else {
            handleFlag = super.onKeyDown(keyCode, event);
        }
        return handleFlag;
    }

    /**
     * Runs one second after a D-pad press unless onKeyUp has cancelled it first.
     */
    private Runnable triggerQuickAnimatoRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != mLayoutManager) {
                mLayoutManager.quickAnimator(true);
            }
        }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handleFlag = false;
        // The quick animation is reset only when a layout manager exists; otherwise the key-up
        // goes to FrameLayout.
        if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && null != mLayoutManager) {
            removeCallbacks(triggerQuickAnimatoRunnable);
            mLayoutManager.quickAnimator(false);
            handleFlag = true;
        } else {
            handleFlag = super.onKeyUp(keyCode, event);
        }
        return handleFlag;
    }

    /**
     * Moves the selection one item left: the left neighbour becomes the centre, the right
     * neighbour leaves and the left preload enters. Calls made while the layout manager is
     * animating are dropped. For centre 0 the new centre is 4, the leaving view 1 and the entering
     * view 3.
     */
    private void selectLeft() {
        if (mLayoutManager != null && mLayoutManager.isAnimationRunning()) {
            return;
        }

        int newCenterViewPosition = getCorrectViewPosition(mCenterViewPosition - 1);
        int outViewPosition = getCorrectViewPosition(mCenterViewPosition + 1);
        int inViewPosition = getCorrectViewPosition(mCenterViewPosition - 2);
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            ItemInfo info = (ItemInfo) childView.getTag(R.id.poster_info_tag);
            if (info.getViewPosition() == newCenterViewPosition) {
                selectedView = childView;
            } else if (info.getViewPosition() == mCenterViewPosition) {
                unSelectedView = childView;
            } else if (info.getViewPosition() == outViewPosition) {
                outView = childView;
            } else if (info.getViewPosition() == inViewPosition) {
                inView = childView;
            }
        }

        // Restacks around the new centre before the animation starts, so the three views that will
        // be visible after the move sit above the two hidden preload slots.
        bringVisibleViewToFront(newCenterViewPosition);

        mCenterViewPosition = newCenterViewPosition;
        mCurrentSelectDirection = LEFT;
        if (null != mLayoutManager) {
            mLayoutManager.select(selectedView, unSelectedView, inView, outView, mCurrentSelectDirection);
        }

        // Cancels any pending auto-switch step; finishSelected posts the next one.
        removeCallbacks(switchPagerRunnable);

        // Only onBeginSelectGallery is sent for a move; this class sends onEndSelectGallery only
        // after setup.
        for (GalleryChangeListener listener : changeListeners) {
            listener.onBeginSelectGallery(selectedView);
        }
    }

    /**
     * Auto-switch step: it moves right when there is more than one item, and otherwise only keeps
     * itself scheduled while auto-switch is on.
     */
    private Runnable switchPagerRunnable = new Runnable() {
        @Override
        public void run() {
            if (itemCount > 1) {
                selectRight();
            } else if (mAutoSwitch) {
                postDelayed(this, mAutoSwitchInterval);
            }
        }
    };

    /**
     * Mirror of selectLeft. For centre 2 the new centre is 3, the left neighbour 1 leaves and the
     * right preload 4 enters; for centre 4 the new centre wraps to 0 and the entering view to 1.
     */
    private void selectRight() {
        if (mLayoutManager != null && mLayoutManager.isAnimationRunning()) {
            return;
        }

        int newCenterViewPosition = getCorrectViewPosition(mCenterViewPosition + 1);
        int outViewPosition = getCorrectViewPosition(mCenterViewPosition - 1);
        int inViewPosition = getCorrectViewPosition(mCenterViewPosition + 2);
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            ItemInfo info = (ItemInfo) childView.getTag(R.id.poster_info_tag);
            if (info.getViewPosition() == newCenterViewPosition) {
                selectedView = childView;
            } else if (info.getViewPosition() == mCenterViewPosition) {
                unSelectedView = childView;
            } else if (info.getViewPosition() == outViewPosition) {
                outView = childView;
            } else if (info.getViewPosition() == inViewPosition) {
                inView = childView;
            }
        }

        bringVisibleViewToFront(newCenterViewPosition);

        mCenterViewPosition = newCenterViewPosition;
        mCurrentSelectDirection = RIGHT;
        if (null != mLayoutManager) {
            mLayoutManager.select(selectedView, unSelectedView, inView, outView, mCurrentSelectDirection);
        }

        removeCallbacks(switchPagerRunnable);

        for (GalleryChangeListener listener : changeListeners) {
            listener.onBeginSelectGallery(selectedView);
        }
    }

    /**
     * Completes a move by reloading the slot that has just become the hidden preload on the side
     * being moved towards, so the next move shows fresh content. In a ring of five, the slot three
     * steps back is two steps ahead, and its data position shifts by five, the ring size. Example
     * with itemCount 10, moving right from centre 2: the new centre is 3 (data 1), slot 0 held
     * data 8, and 8 + 5 = 13 wraps to 3, two past the centre.
     */
    public void finishSelected() {
        int rebindViewPosition = -1;
        // Before any move the direction is 0, so slot -1 maps to 4 and its data position is not
        // changed; only readyPreloadView is called.
        if (mCurrentSelectDirection == LEFT) {
            rebindViewPosition = mCenterViewPosition + 3;
        } else if (mCurrentSelectDirection == RIGHT) {
            rebindViewPosition = mCenterViewPosition - 3;
        }
        rebindViewPosition = getCorrectViewPosition(rebindViewPosition);

        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            ItemInfo info = (ItemInfo) childView.getTag(R.id.poster_info_tag);
            if (info.getViewPosition() == rebindViewPosition) {
                int dataPosition = info.getDataPosition();
                if (mLayoutManager != null) {
                    mLayoutManager.readyPreloadView(childView, mCurrentSelectDirection);
                }

                if (LEFT == mCurrentSelectDirection) {
                    dataPosition -= PREDICT_CHILD_COUNT;
                } else if (RIGHT == mCurrentSelectDirection) {
                    dataPosition += PREDICT_CHILD_COUNT;
                }

                // These loops wrap more than one lap when itemCount is below the shift of five;
                // for example, 1 + 5 with itemCount 2 goes 6, 4, 2, 0.
                while (dataPosition > itemCount - 1) {
                    dataPosition -= itemCount;
                }

                while (dataPosition < 0) {
                    dataPosition += itemCount;
                }

                // bindView is skipped when the data already matches, as with itemCount 5 or 1,
                // where a shift of five lands on the same item.
                if (dataPosition != info.getDataPosition()) {
                    info.setDataPosition(dataPosition);
                    if (null != factory) {
                        factory.bindView(dataPosition, childView);
                    }
                }
                break;
            }
        }

        // Re-arms the timer for the next automatic step once a move has finished.
        if (mAutoSwitch) {
            postDelayed(switchPagerRunnable, mAutoSwitchInterval);
        }
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    /**
     * bringToFront moves a child to the end of the child list, so raising left, then right, then
     * centre leaves the centre on top and the two hidden preload views underneath. It also
     * reorders child indices, which is why every lookup matches on the tag rather than the index.
     */
    private void bringVisibleViewToFront(int centerPosition) {
        int left = getCorrectViewPosition(centerPosition - 1);
        int right = getCorrectViewPosition(centerPosition + 1);

        View leftView = null;
        View centerView = null;
        View rightView = null;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            ItemInfo info = (ItemInfo) view.getTag(R.id.poster_info_tag);
            if (info.getViewPosition() == centerPosition) {
                centerView = view;
            } else if (info.getViewPosition() == right) {
                rightView = view;
            } else if (info.getViewPosition() == left) {
                leftView = view;
            }
        }
        if (leftView != null) {
            leftView.bringToFront();
        }
        if (rightView != null) {
            rightView.bringToFront();
        }
        if (centerView != null) {
            centerView.bringToFront();
        }
    }

    /**
     * Wraps a slot by one lap only, so it handles -5 to 9; every caller stays within three steps
     * of a slot from 0 to 4.
     */
    private int getCorrectViewPosition(int position) {
        if (position > 4) {
            position -= PREDICT_CHILD_COUNT;
        } else if (position < 0) {
            position += PREDICT_CHILD_COUNT;
        }
        return position;
    }

    /**
     * Returns the data position of the selected view, or 0 before any view has been selected.
     */
    public int getCurrentCenterDataPosition() {
        if (selectedView == null) {
            return 0;
        }
        ItemInfo info = (ItemInfo) selectedView.getTag(R.id.poster_info_tag);
        return info.getDataPosition();
    }

    /**
     * Does nothing for one item or fewer; otherwise it clears any pending step first so two timers
     * are never queued, then schedules the first step after the interval.
     */
    public void startAutoSwitch() {
        if (itemCount > 1) {
            removeCallbacks(switchPagerRunnable);
            mAutoSwitch = true;
            postDelayed(switchPagerRunnable, mAutoSwitchInterval);
        }
    }

    /**
     * Clears both the flag and any queued step, so a later finishSelected will not restart the
     * timer.
     */
    public void stopAutoSwith() {
        mAutoSwitch = false;
        removeCallbacks(switchPagerRunnable);
    }

    /**
     * Supplies the child views: createView runs once per ring slot on each rebuild, and bindView
     * runs then and again whenever finishSelected moves a slot to new data.
     */
    public interface GalleryViewFactory {
        /**
         * 创建视图
         * @return view
         */
        View createView();

        /**
         * 绑定数据到视图
         * @param dataPosition item位置
         * @param view item view
         */
        void bindView(int dataPosition, View view);
    }

    /**
     * Positions and animates the children. The gallery calls ready after each rebuild, select at
     * the start of each move, readyPreloadView in finishSelected, updateParentSize on size changes
     * and quickAnimator from key events, and it skips a move while isAnimationRunning is true.
     */
    public interface GalleryLayoutManager {
        /**
         * 切换动画开始
         */
        void select(View selectedView, View unSelectedView, View inView, View outView, int direction);

        /**
         * 画廊初始化的时候调用，加载初始化相关信息
         * @param selected 中心位置
         * @param left 左边边界
         * @param right 右边边界
         * @param leftPreload 左边预加载
         * @param rightPreload 右边预加载
         */
        void ready(View selected, View left, View right, View leftPreload, View rightPreload);

        /**
         * 控件尺寸更新
         */
        void updateParentSize(InfiniteGallery parent, int newWidth, int newHeight);

        /**
         * 预加载
         */
        void readyPreloadView(View view, int direction);

        /**
         * 切换快速动画或默认动画
         */
        void quickAnimator(boolean quickAnimation);

        /**
         * 是否动画进行中
         * @return isRunning
         */
        boolean isAnimationRunning();
    }

    /**
     * onBeginSelectGallery fires for the initial centre and for each move; onEndSelectGallery
     * fires only after the initial setup.
     */
    public interface GalleryChangeListener {
        /**
         * 开始选中view
         * @param selectedView 中心的view
         */
        void onBeginSelectGallery(View selectedView);

        /**
         * 结束选中view
         * @param selectedView 中心的view
         */
        void onEndSelectGallery(View selectedView);
    }

    public int getItemCount() {
        return itemCount;
    }
}
