/*
 * A bar that lists the available video definitions as text items, lets the user move along them
 * with left and right, and slides a highlight frame onto the chosen item. setDefinitionList sorts
 * the given values with VideoDefinition.sort and rebuilds one TextView per value; each view uses
 * the definition value as its id and is placed right of the previous one. setCurrentDefinition and
 * show mark the current value. selectLeftDefinition and selectRightDefinition move a separate
 * highlight value along the sorted list, and getSelectedDefinition returns it, so the caller
 * decides when to apply a choice. The first highlight move after creation or hide is instant;
 * later moves are animated.
 */
package com.telledex.superplayerui.video;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telledex.mediacenter.R;
import com.telledex.simpleplayer.VideoDefinition;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DefinitionBarView extends RelativeLayout implements View.OnFocusChangeListener, View.OnClickListener {
    private static final String TAG = "DefinitionBarView";
    /**
     * Sorted definition values, in the same order as mDefinitionTextViews.
     */
    private List<Integer> mDefinitionList;
    private int mCurrentDefinition;
    /**
     * The value the user is browsing to, which can differ from mCurrentDefinition; show and
     * setCurrentDefinition reset it to the current value.
     */
    private int mCurrentHighlightDefinition;
    private List<TextView> mDefinitionTextViews = new ArrayList<TextView>();
    private ImageView mDefinitionHighlight;
    private Context mContext;
    /**
     * True until the first highlight animation after creation or hide, so that move happens with
     * zero duration instead of sliding in from the frame's old place.
     */
    private boolean firstFocus = true;

    public DefinitionBarView(Context context) {
        super(context);
        init(context);
    }

    public DefinitionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DefinitionBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // 添加view
        inflate(getContext(),R.layout.video_difinition,this);
        mDefinitionHighlight = (ImageView) findViewById(R.id.definition_highlight);
        // FIT_XY stretches the image to whatever width and height playHighlightAnim gives the
        // frame.
        mDefinitionHighlight.setScaleType(ImageView.ScaleType.FIT_XY);
        mContext = context;
    }

    public void show() {
        Log.d(TAG, "show");
        // With an empty list the bar stays hidden and the highlight value is left unchanged.
        if(mDefinitionList == null || mDefinitionList.size() == 0) {
            // 不显示空的清晰度列表
            Log.d(TAG, "don't show empty definition list");
        } else {
            setVisibility(View.VISIBLE);
            // Visibility has to be set first, because selectCurrentDefinition does nothing unless
            // isShowing is true.
            selectCurrentDefinition(mCurrentDefinition);
            mCurrentHighlightDefinition = mCurrentDefinition;
        }
    }

    public void hide() {
        Log.d(TAG, "hide");
        // INVISIBLE keeps the bar laid out, so its items keep the sizes and positions that
        // startHighlightAnim reads on the next show.
        setVisibility(View.INVISIBLE);
        firstFocus = true;
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    public void setDefinitionList(int[] definitions) {
        Log.d(TAG, "setDefinitionList");
        List<Integer> list = new ArrayList<Integer>();
        if(definitions != null) {
            for(int definition: definitions) {
                list.add(definition);
            }
        }

        // A null array becomes an empty list, which removes all items and makes show refuse to
        // display the bar.
        mDefinitionList = VideoDefinition.sort(list);
        updateDefinitionViews();
    }

    public void setCurrentDefinition(int currentDefinition) {
        Log.d(TAG, "setCurrentDefinition " + currentDefinition);
        mCurrentDefinition = currentDefinition;
        mCurrentHighlightDefinition = mCurrentDefinition;
        // While the bar is hidden, this only stores the value; the visible selection is applied on
        // the next show.
        selectCurrentDefinition(mCurrentDefinition);
    }

    private void updateDefinitionViews() {
        // Only the generated TextViews are removed; the children inflated from the layout, such as
        // the highlight and the separator, stay.
        if(!mDefinitionTextViews.isEmpty()) {
            for(TextView tv: mDefinitionTextViews) {
                removeView(tv);
            }
        }
        mDefinitionTextViews.clear();

        if(mDefinitionList != null) {
            for(int definition: mDefinitionList) {
                TextView definitionTextView = new TextView(mContext);
                definitionTextView.setText(getDefinitionName(definition));
                definitionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.dimen_25sp));
                definitionTextView.setTextColor(getResources().getColor(R.color.default_text_color));
                definitionTextView.setIncludeFontPadding(false);
                // The definition value doubles as the view id, which lets selectCurrentDefinition
                // find an item with findViewById and lets the loop below chain items by id.
                definitionTextView.setId(definition);
                definitionTextView.setOnFocusChangeListener(this);
                definitionTextView.setGravity(Gravity.CENTER);
                addView(definitionTextView);

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) definitionTextView.getLayoutParams();
                // Every item first anchors right of the separator; the loop below overwrites this
                // RIGHT_OF rule for all items except the first.
                lp.addRule(RelativeLayout.RIGHT_OF, R.id.definition_separator);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                lp.width = LayoutParams.WRAP_CONTENT;
                lp.height = LayoutParams.WRAP_CONTENT;
                lp.leftMargin = getResources().getDimensionPixelSize(R.dimen.dimen_33dp);
                lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.dimen_27dp);
                lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.dimen_10dp);
                definitionTextView.setLayoutParams(lp);
                mDefinitionTextViews.add(definitionTextView);
            }
        }

        // Chains each item after its predecessor. For the list [a, b, c], b sits right of a and c
        // right of b, and pressing left on b or c moves focus to the item before it.
        for (int i = 1; i < mDefinitionTextViews.size(); i++) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mDefinitionTextViews.get(i).getLayoutParams();
            lp.addRule(RelativeLayout.RIGHT_OF, mDefinitionTextViews.get(i - 1).getId());
            mDefinitionTextViews.get(i).setLayoutParams(lp);
            mDefinitionTextViews.get(i).setNextFocusLeftId(mDefinitionTextViews.get(i - 1).getId());
        }
    }

    private void selectCurrentDefinition(int currentDefinition) {
        if(isShowing()) {
            Log.d(TAG, "selectCurrentDefinition " + currentDefinition);
            // Resets every item's colour first, so only the newly selected item keeps the
            // highlight colour.
            for (int i = 0; i < mDefinitionTextViews.size(); i++) {
                mDefinitionTextViews.get(i).setTextColor(getResources().getColor(R.color.default_text_color));
            }

            // A value that is not in the list finds no view, which leaves every item in the
            // default colour and the frame where it was.
            TextView defintionTextView = (TextView) findViewById(currentDefinition);
            if (defintionTextView != null) {
                defintionTextView.requestFocus();
                defintionTextView.setTextColor(getResources().getColor(R.color.definitionbar_highlight_color));
                startHighlightAnim(defintionTextView);
            }
        }
    }

    public void selectRightDefinition() {
        Log.d(TAG, "selectRightDefinition");
        if(mDefinitionList != null) {
            // The loop stops one short of the end, so the last item has no right neighbour; if the
            // highlight is last or not in the list, nothing changes. For [a, b, c] with b
            // highlighted, c becomes highlighted.
            for (int i = 0; i < mDefinitionList.size() - 1; i++) {
                // The Integer from the list is unboxed, so this compares values and not object
                // identity.
                if (mDefinitionList.get(i) == mCurrentHighlightDefinition) {
                    int nextHighlightDefinition = mDefinitionList.get(i + 1);
                    selectCurrentDefinition(nextHighlightDefinition);
                    mCurrentHighlightDefinition = nextHighlightDefinition;
                    break;
                }
            }
        }
    }

    public void selectLeftDefinition() {
        Log.d(TAG, "selectLeftDefinition");
        if(mDefinitionList != null) {
            // Starts at 1 because the first item has no left neighbour; otherwise this mirrors
            // selectRightDefinition.
            for (int i = 1; i < mDefinitionList.size(); i++) {
                if (mDefinitionList.get(i) == mCurrentHighlightDefinition) {
                    int nextHighlightDefinition = mDefinitionList.get(i - 1);
                    selectCurrentDefinition(nextHighlightDefinition);
                    mCurrentHighlightDefinition = nextHighlightDefinition;
                    break;
                }
            }
        }
    }

    /**
     * Returns the browsed highlight and not mCurrentDefinition, which changes only through
     * setCurrentDefinition.
     */
    public int getSelectedDefinition() {
        return mCurrentHighlightDefinition;
    }

    /**
     * Maps each definition constant to its display string. The HVC variants use their own labels
     * only in evaluation mode and otherwise reuse the matching base label. Any unlisted value gets
     * a fixed fallback label.
     */
    private String getDefinitionName(int definition){
        String definitionString;
        switch (definition){
        case VideoDefinition.DEF_CUSTOM_SMOOTH:
            definitionString = StringUtils.getString(R.string.definition_smooth);
            break;
        case VideoDefinition.DEF_CUSTOM_RAPID:
            definitionString = StringUtils.getString(R.string.definition_rapid);
            break;
        case VideoDefinition.DEF_CUSTOM_HIGH:
            definitionString = StringUtils.getString(R.string.definition_high);
            break;
        case VideoDefinition.DEF_CUSTOM_SUPER:
            definitionString = StringUtils.getString(R.string.definition_super);
            break;
        case VideoDefinition.DEF_CUSTOM_ORIGIN:
            definitionString = StringUtils.getString(R.string.definition_origin);
            break;
        case VideoDefinition.DEF_QIYI_SMOOTH:
            definitionString = StringUtils.getString(R.string.definition_smooth_qiyi);
            break;
        case VideoDefinition.DEF_QIYI_HIGH:
            definitionString = StringUtils.getString(R.string.definition_high_qiyi);
            break;
        case VideoDefinition.DEF_QIYI_STANDARD:
            definitionString = StringUtils.getString(R.string.definition_rapid_qiyi);
            break;
        case VideoDefinition.DEF_QIYI_SUPER:
            definitionString = StringUtils.getString(R.string.definition_super_qiyi);
            break;
        case VideoDefinition.DEF_CUSTOM_STANDARD:
            definitionString = StringUtils.getString(R.string.definition_standard);
            break;
        case VideoDefinition.DEF_QIYI_720P:
            definitionString = StringUtils.getString(R.string.definition_720p_qiyi);
            break;
        case VideoDefinition.DEF_QIYI_1080P:
            definitionString = StringUtils.getString(R.string.definition_1080p_qiyi);
            break;
        case VideoDefinition.DEF_CUSTOM_BLUERAY:
            definitionString = StringUtils.getString(R.string.definition_blueray);
            break;
        case VideoDefinition.DEF_QIYI_4K:
            definitionString = StringUtils.getString(R.string.definition_4k_qiyi);
            break;
        case VideoDefinition.DEF_QIYI_SMOOTH_HVC:
            definitionString = StringUtils.getString(SharePrefereceUtil.getInstance().isEvaluationMode() ? R.string.definition_smooth_hvc : R.string.definition_smooth);
            break;
        case VideoDefinition.DEF_QIYI_STANDARD_HVC:
            definitionString = StringUtils.getString(SharePrefereceUtil.getInstance().isEvaluationMode() ? R.string.definition_rapid_hvc : R.string.definition_rapid_qiyi);
            break;
        case VideoDefinition.DEF_QIYI_HIGH_HVC:
            definitionString = StringUtils.getString(SharePrefereceUtil.getInstance().isEvaluationMode() ? R.string.definition_high_hvc : R.string.definition_high_qiyi);
            break;
        case VideoDefinition.DEF_QIYI_720P_HVC:
            definitionString = StringUtils.getString(SharePrefereceUtil.getInstance().isEvaluationMode() ? R.string.definition_720p_hvc : R.string.definition_720p_qiyi);
            break;
        case VideoDefinition.DEF_QIYI_1080P_HVC:
            definitionString = StringUtils.getString(SharePrefereceUtil.getInstance().isEvaluationMode() ? R.string.definition_1080p_hvc : R.string.definition_1080p_qiyi);
            break;
        case VideoDefinition.DEF_QIYI_4K_HVC:
            definitionString = StringUtils.getString(SharePrefereceUtil.getInstance().isEvaluationMode() ? R.string.definition_4k_hvc : R.string.definition_4k_qiyi);
            break;
        case VideoDefinition.DEF_QIYI_SUPER_DOLBY:
            definitionString = StringUtils.getString(R.string.definition_super_dolby);
            break;
        case VideoDefinition.DEF_QIYI_720P_DOLBY:
            definitionString = StringUtils.getString(R.string.definition_720p_dolby);
            break;
        case VideoDefinition.DEF_QIYI_1080P_DOLBY:
            definitionString = StringUtils.getString(R.string.definition_1080p_dolby);
            break;
        case VideoDefinition.DEF_QIYI_4K_DOLBY:
            definitionString = StringUtils.getString(R.string.definition_4k_dolby);
            break;
        case VideoDefinition.DEF_QIYI_HIGH_DOLBY:
            definitionString = StringUtils.getString(R.string.definition_high_dolby);
            break;
        default:
                definitionString = "未知清晰度";
                break;
        }

        return definitionString;
    }

    private void setHighlightLayoutParams(int width, int height) {
	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mDefinitionHighlight.getLayoutParams();
	params.width = width;
	params.height = height;
	mDefinitionHighlight.setLayoutParams(params);
    }

    private void startHighlightAnim(View targetTextView) {
	// The target frame is the text size plus 40dp in width and 10dp in height, placed 20dp left
	// and 5dp up, so it has a margin on each side. The increase is measured against the frame's
	// current size and can be negative. For a text 100 px wide and a frame 60 px wide at a density
	// where 40dp is 40 px, increaseWidth is 100 + 40 - 60 = 80.
	int increaseWidth =
	    targetTextView.getWidth() + getResources().getDimensionPixelSize(R.dimen.dimen_40dp)
	    - mDefinitionHighlight.getWidth();
	int increaseHeight =
	    targetTextView.getHeight() + getResources().getDimensionPixelSize(R.dimen.dimen_10dp)
	    - mDefinitionHighlight.getHeight();
	float translationX = targetTextView.getX() - getResources().getDimensionPixelSize(R.dimen.dimen_20dp);
	float translationY = targetTextView.getY() - getResources().getDimensionPixelSize(R.dimen.dimen_5dp);

	Log.d(TAG, increaseWidth + ", " + increaseHeight + ", " + translationX + ", " + translationY);
	Log.d(TAG,
	      mDefinitionHighlight.getWidth() + ", " + mDefinitionHighlight.getHeight() + ", "
	      + mDefinitionHighlight.getX() + ", " + mDefinitionHighlight.getY());
	playHighlightAnim(increaseWidth, increaseHeight, translationX, translationY);
    }

    private void playHighlightAnim(final int increaseWidth, final int increaseHeight, float translationX, float translationY) {
	// The start size is captured once, so each update sets start + increase * fraction as the
	// fraction runs from 0 to 1. With a width of 60 and an increase of 80, the width is 100 at
	// fraction 0.5.
	final int width = mDefinitionHighlight.getWidth();
	final int height = mDefinitionHighlight.getHeight();

	ValueAnimator widthAndHeightChangeAnimator = ValueAnimator.ofFloat(0, 1).setDuration(500);
	widthAndHeightChangeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		@Override
		public void onAnimationUpdate(ValueAnimator valueAnimator) {
		    DefinitionBarView.this.setHighlightLayoutParams(
			 (int) (width + increaseWidth * Float.parseFloat(valueAnimator.getAnimatedValue().toString())),
			 (int) (height + increaseHeight * Float.parseFloat(valueAnimator.getAnimatedValue().toString())));
		}
	    });

	// Animates the frame to the absolute X of the target through the View.X property; only the
	// horizontal position is moved.
	ObjectAnimator translationX1 = ObjectAnimator.ofFloat(mDefinitionHighlight, View.X, translationX);
	AnimatorSet set = new AnimatorSet();
	set.play(translationX1).with(widthAndHeightChangeAnimator);
	if (firstFocus) {
	    // The set's duration applies to both child animators, so the first move after creation or
	    // hide snaps the size and position at once.
	    set.setDuration(0);
	    firstFocus = false;
	} else {
	    set.setDuration(500);
	}
	set.start();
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
    public void onFocusChange(View v, boolean hasFocus) {
        Log.d(TAG, "onFocusChange: " + v.getId() + " focus " + hasFocus);
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick: " + v.getId());
    }
}
