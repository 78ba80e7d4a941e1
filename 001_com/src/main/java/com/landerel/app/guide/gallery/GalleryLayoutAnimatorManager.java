/*
 * Drives an InfiniteGallery carousel of five views: a full-size center item, a smaller item on
 * each side, and a hidden preload item beyond each side. updateParentSize must run first, because
 * it stores the width that every horizontal offset is computed from and the gallery that is told
 * when a move finishes. ready snaps views to their resting places, and readyPreloadView stages one
 * incoming view. select animates the four moving views together in one AnimatorSet, whose end
 * callback calls finishSelected. Sizes and paddings are animated through the two evaluators in
 * this package.
 */
package com.landerel.app.guide.gallery;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.landerel.app.widget.PagerImageView;
import com.landerel.app.widget.infinitegallery.InfiniteGallery;
import com.landerel.app.widget.infinitegallery.SimpleAnimatorListener;

import java.lang.ref.WeakReference;

public class GalleryLayoutAnimatorManager implements InfiniteGallery.GalleryLayoutManager {
	private static final String TAG = "TranslationScaleManager";
	/**
	 * Select durations in milliseconds; quickAnimator picks the 400 ms one instead of the 1000 ms
	 * one.
	 */
	private static final int ANIMATION_DURATION = 1000;
	private static final int ANIMATOR_DURATION_SHORT = 400;

	/**
	 * Zero until updateParentSize runs; every TRANSLATION_X offset derives from it, e.g. width
	 * 1080 and side width 600 put the side views at -240 and +240.
	 */
	private int parentWidth;
	private boolean quickAnimator = false;
	/**
	 * Last set built by select; it is replaced on every call and read by isAnimationRunning.
	 */
	private AnimatorSet mAnimatorSet;
	/**
	 * Held weakly so this manager does not keep the gallery alive; it is null until
	 * updateParentSize runs.
	 */
	private WeakReference<InfiniteGallery> mReference;

	private ViewSize minViewSize;
	private ViewSize maxViewSize;
	private ViewSize preloadViewSize;
	private ViewPadding centerViewPadding;
	private ViewPadding leftViewPadding;
	private ViewPadding rightViewPadding;
	private int translationY;// center view is higher than left Or right View
	/**
	 * Shared by every set that select builds; it does nothing before updateParentSize or once the
	 * gallery has been collected.
	 */
	private SimpleAnimatorListener mAnimatorListener = new SimpleAnimatorListener() {
		@Override
		public void onAnimationEnd(Animator animation) {
			if (mReference != null) {
				InfiniteGallery mGallery = mReference.get();
				if (mGallery != null) {
					mGallery.finishSelected();
				}
			}
		}
	};

	/**
	 * left view and right view move from center to side.
	 * 
	 * @param maxSize
	 *        gallery center image view max size
	 * @param minSize
	 *        gallery left and right image view size
	 * @param preloadSize
	 *        gallery preload view size
	 * @param centerPadding
	 *        gallery center image view padding
	 * @param leftPadding
	 *        gallery left image view padding
	 * @param rightPadding
	 *        gallery right image view padding
	 * @param translationY
	 *        gallery view translation showing
	 */
	public GalleryLayoutAnimatorManager(ViewSize minSize, ViewSize maxSize, ViewSize preloadSize,
	        ViewPadding centerPadding, ViewPadding leftPadding, ViewPadding rightPadding,
	        int translationY) {
		// Stored by reference, not copied; select and ready hand these same objects to the views
		// and animators.
		this.minViewSize = minSize;
		this.maxViewSize = maxSize;
		this.preloadViewSize = preloadSize;

		this.centerViewPadding = centerPadding;
		this.leftViewPadding = leftPadding;
		this.rightViewPadding = rightPadding;

		this.translationY = translationY;
	}

	@Override
	public void select(View seletedItemView, View unSelectedItemView, View inItemView,
	        View outItemView, int selectDirection) {
		// A new set is made on each call, so isAnimationRunning reflects only the latest select;
		// with a direction other than 1 or 2 this set gets no animators and is never started, so
		// finishSelected is not called.
		mAnimatorSet = new AnimatorSet();
		mAnimatorSet.addListener(mAnimatorListener);
		// The interpolator is applied to every child animator, so all fourteen moves speed up and
		// slow down in step.
		mAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());

		// Direction 2 shifts every item one slot left: the right item becomes the center, the
		// center goes to the left slot, the right preload view enters the right slot and the left
		// item leaves.
		if (selectDirection == 2) {
			// Alignment is set before animating so that it matches what ready gives the left and
			// right slots; views that are not PagerImageView still get the translation and alpha
			// animators.
			if (unSelectedItemView instanceof PagerImageView) {
				((PagerImageView) unSelectedItemView).imageAlignLeft();
			}
			if (inItemView instanceof PagerImageView) {
				((PagerImageView) inItemView).imageAlignRight();
			}

			// selectedItemView move right to center ,size max size from min
			// size
			ObjectAnimator selectedViewSizeAnimator = ObjectAnimator.ofObject(seletedItemView,
			        "viewSize", new ViewSizeEvaluator(), minViewSize, maxViewSize);
			// Runs from the right slot offset (parentWidth - min width) / 2 to 0, the center;
			// integer division happens before the float conversion, so an odd difference drops the
			// half pixel.
			ObjectAnimator selectedTranslateXAnimator = ObjectAnimator.ofFloat(seletedItemView,
			        View.TRANSLATION_X, new float[] { (parentWidth - minViewSize.width) / 2, 0 });
			ObjectAnimator selectedViewPaddingAnimator = ObjectAnimator.ofObject(seletedItemView,
			        "viewPadding", new ViewPaddingEvaluator(), rightViewPadding, centerViewPadding);
			// Side slots sit translationY away from the center, so the new center item moves from
			// translationY to 0.
			ObjectAnimator selectedTranslationYAnimator = ObjectAnimator.ofFloat(seletedItemView,
			        View.TRANSLATION_Y, new float[] { translationY, 0 });

			// unSelectedItemView move right to side,size min from max
			ObjectAnimator unSelectedViewSizeAnimator = ObjectAnimator
			        .ofObject(unSelectedItemView, "viewSize", new ViewSizeEvaluator(), maxViewSize,
			                minViewSize);
			ObjectAnimator unSelectedTranslateXAnimator = ObjectAnimator.ofFloat(unSelectedItemView,
			        View.TRANSLATION_X, new float[] { 0, -(parentWidth - minViewSize.width) / 2 });
			ObjectAnimator unSelectedViewPaddingAnimator = ObjectAnimator
			        .ofObject(unSelectedItemView, "viewPadding", new ViewPaddingEvaluator(),
			                centerViewPadding, leftViewPadding);
			ObjectAnimator unSelectedTranslationYAnimator = ObjectAnimator.ofFloat(
			        unSelectedItemView, View.TRANSLATION_Y, new float[] { 0, translationY });

			// inItemView move left to side,alpha 0-1,size preLoad size from min
			ObjectAnimator inViewSizeAnimator = ObjectAnimator.ofObject(inItemView, "viewSize",
			        new ViewSizeEvaluator(), preloadViewSize, minViewSize);
			// Runs from (parentWidth + preload width) / 2 to the right slot; with width 1080,
			// preload 400 and min 600 that is 740 down to 240.
			ObjectAnimator inTranslateXAnimator = ObjectAnimator
			        .ofFloat(inItemView,
			                View.TRANSLATION_X,
			                new float[] { (parentWidth + preloadViewSize.width) / 2,
			                        (parentWidth - minViewSize.width) / 2 });
			// Fades in from fully transparent, matching the alpha 0 that ready and
			// readyPreloadView give preload views.
			ObjectAnimator inAlphaAnimator = ObjectAnimator.ofFloat(inItemView, View.ALPHA,
			        new float[] { 0, 1 });

			// out move left to out,alpha 1-0,size min from preLoad size
			ObjectAnimator outViewSizeAnimator = ObjectAnimator.ofObject(outItemView, "viewSize",
			        new ViewSizeEvaluator(), minViewSize, preloadViewSize);
			// Mirrors the incoming view: with the same numbers it goes from -240 to -740 while
			// fading out.
			ObjectAnimator outTranslateXAnimator = ObjectAnimator
			        .ofFloat(outItemView,
			                View.TRANSLATION_X,
			                new float[] { -(parentWidth - minViewSize.width) / 2,
			                        -(parentWidth + preloadViewSize.width) / 2 });
			ObjectAnimator outAlphaAnimator = ObjectAnimator.ofFloat(outItemView, View.ALPHA,
			        new float[] { 1, 0 });

			// All fourteen animators start together, so the four views move as a single step.
			mAnimatorSet.playTogether(selectedViewSizeAnimator, selectedTranslateXAnimator,
			        selectedViewPaddingAnimator, selectedTranslationYAnimator,

			        unSelectedViewSizeAnimator, unSelectedTranslateXAnimator,
			        unSelectedViewPaddingAnimator, unSelectedTranslationYAnimator,

			        outViewSizeAnimator, outTranslateXAnimator, outAlphaAnimator,

			        inViewSizeAnimator, inTranslateXAnimator, inAlphaAnimator);
			// A duration set on the set overrides each child's own duration.
			mAnimatorSet.setDuration(quickAnimator ? ANIMATOR_DURATION_SHORT : ANIMATION_DURATION);
			mAnimatorSet.start();
		} else if (selectDirection == 1) {
			if (unSelectedItemView instanceof PagerImageView) {
				((PagerImageView) unSelectedItemView).imageAlignRight();
			}
			if (inItemView instanceof PagerImageView) {
				((PagerImageView) inItemView).imageAlignLeft();
			}

			// selectedItemView move left to center ,size max size from min size
			ObjectAnimator selectedViewSizeAnimator = ObjectAnimator.ofObject(seletedItemView,
			        "viewSize", new ViewSizeEvaluator(), minViewSize, maxViewSize);
			ObjectAnimator selectedTranslateXAnimator = ObjectAnimator.ofFloat(seletedItemView,
			        View.TRANSLATION_X, new float[] { -(parentWidth - minViewSize.width) / 2, 0 });
			ObjectAnimator selectedViewPaddingAnimator = ObjectAnimator.ofObject(seletedItemView,
			        "viewPadding", new ViewPaddingEvaluator(), leftViewPadding, centerViewPadding);

			ObjectAnimator selectedTranslationYAnimator = ObjectAnimator.ofFloat(seletedItemView,
			        View.TRANSLATION_Y, new float[] { translationY, 0 });

			// unSelectedItemView move left to side,size min from max
			ObjectAnimator unSelectedViewSizeAnimator = ObjectAnimator
			        .ofObject(unSelectedItemView, "viewSize", new ViewSizeEvaluator(), maxViewSize,
			                minViewSize);
			ObjectAnimator unSelectedTranslateXAnimator = ObjectAnimator.ofFloat(unSelectedItemView,
			        View.TRANSLATION_X, new float[] { 0, (parentWidth - minViewSize.width) / 2 });
			ObjectAnimator unSelectedViewPaddingAnimator = ObjectAnimator
			        .ofObject(unSelectedItemView, "viewPadding", new ViewPaddingEvaluator(),
			                centerViewPadding, rightViewPadding);
			ObjectAnimator unSelectedTranslationYAnimator = ObjectAnimator.ofFloat(
			        unSelectedItemView, View.TRANSLATION_Y, new float[] { 0, translationY });

			// inItemView move right to side,alpha 0-1,size preLoad size from min
			// size
			ObjectAnimator inViewSizeAnimator = ObjectAnimator.ofObject(inItemView, "viewSize",
			        new ViewSizeEvaluator(), preloadViewSize, minViewSize);
			// Enters from the left preload offset -(parentWidth + preload width) / 2, e.g. -740,
			// and stops at the left slot, -240.
			ObjectAnimator inTranslateXAnimator = ObjectAnimator
			        .ofFloat(inItemView,
			                View.TRANSLATION_X,
			                new float[] { -(parentWidth + preloadViewSize.width) / 2,
			                        -(parentWidth - minViewSize.width) / 2 });
			ObjectAnimator inAlphaAnimator = ObjectAnimator.ofFloat(inItemView, View.ALPHA,
			        new float[] { 0, 1 });

			// out move right to out,alpha 1-0,size min from preLoad size
			ObjectAnimator outViewSizeAnimator = ObjectAnimator.ofObject(outItemView, "viewSize",
			        new ViewSizeEvaluator(), minViewSize, preloadViewSize);
			ObjectAnimator outTranslateXAnimator = ObjectAnimator
			        .ofFloat(outItemView,
			                View.TRANSLATION_X,
			                new float[] { (parentWidth - minViewSize.width) / 2,
			                        (parentWidth + preloadViewSize.width) / 2 });
			ObjectAnimator outAlphaAnimator = ObjectAnimator.ofFloat(outItemView, View.ALPHA,
			        new float[] { 1, 0 });

			mAnimatorSet.playTogether(selectedViewSizeAnimator, selectedTranslateXAnimator,
			        selectedViewPaddingAnimator, selectedTranslationYAnimator,

			        unSelectedViewSizeAnimator, unSelectedTranslateXAnimator,
			        unSelectedViewPaddingAnimator, unSelectedTranslationYAnimator,

			        outViewSizeAnimator, outTranslateXAnimator, outAlphaAnimator,

			        inViewSizeAnimator, inTranslateXAnimator, inAlphaAnimator);
			mAnimatorSet.setDuration(quickAnimator ? ANIMATOR_DURATION_SHORT : ANIMATION_DURATION);
			mAnimatorSet.start();
		}
	}

	/**
	 * Places views without animation. Null views are skipped. Only a PagerImageView gets size,
	 * padding and alignment, while every non-null view gets its translation.
	 */
	@Override
	public void ready(View centerView, View leftView, View rightView, View leftPreView,
	        View rightPreView) {
		Log.d(TAG, "ready");

		if (centerView != null) {
			if (centerView instanceof PagerImageView) {
				((PagerImageView) centerView).setViewSize(maxViewSize);
				((PagerImageView) centerView).setViewPadding(centerViewPadding);
			}
			// Resets the fade and offsets that an earlier select or preload left on the view now
			// in the center.
			centerView.setAlpha(1);
			centerView.setTranslationX(0);
			centerView.setTranslationY(0);
		}
		if (leftView != null) {
			if (leftView instanceof PagerImageView) {
				((PagerImageView) leftView).imageAlignLeft();
				((PagerImageView) leftView).setViewSize(minViewSize);
				((PagerImageView) leftView).setViewPadding(leftViewPadding);
			}
			// The unary minus applies before the division; Java truncates toward zero, so this has
			// the same magnitude as the right slot, e.g. -240 for width 1080 and min 600.
			leftView.setTranslationX(-(parentWidth - minViewSize.width) / 2);
			leftView.setTranslationY(translationY);
		}
		if (rightView != null) {
			if (rightView instanceof PagerImageView) {
				((PagerImageView) rightView).imageAlignRight();
				((PagerImageView) rightView).setViewSize(minViewSize);
				((PagerImageView) rightView).setViewPadding(rightViewPadding);
			}
			rightView.setTranslationX((parentWidth - minViewSize.width) / 2);
			rightView.setTranslationY(translationY);
		}
		if (leftPreView != null) {
			if (leftPreView instanceof PagerImageView) {
				((PagerImageView) leftPreView).imageAlignLeft();
				((PagerImageView) leftPreView).setViewSize(preloadViewSize);
				((PagerImageView) leftPreView).setViewPadding(leftViewPadding);
			}
			// Preload views stay invisible at alpha 0 until select fades one in.
			leftPreView.setAlpha(0);
			leftPreView.setTranslationX(-(parentWidth + preloadViewSize.width) / 2);
			leftPreView.setTranslationY(translationY);
		}
		if (rightPreView != null) {
			if (rightPreView instanceof PagerImageView) {
				((PagerImageView) rightPreView).imageAlignRight();
				((PagerImageView) rightPreView).setViewSize(preloadViewSize);
				((PagerImageView) rightPreView).setViewPadding(rightViewPadding);
			}
			rightPreView.setAlpha(0);
			rightPreView.setTranslationX((parentWidth + preloadViewSize.width) / 2);
			rightPreView.setTranslationY(translationY);
		}
	}

	/**
	 * Must run before ready, select and readyPreloadView, since their offsets use parentWidth and
	 * the end listener needs the gallery reference.
	 */
	@Override
	public void updateParentSize(InfiniteGallery gallery, int parentWidth, int parentHeight) {
		Log.d(TAG, "update parent size: " + parentWidth + "x" + parentHeight);
		this.parentWidth = parentWidth;
		mReference = new WeakReference<InfiniteGallery>(gallery);
	}

	@Override
	public boolean isAnimationRunning() {
		// False before the first select and once the latest set has ended.
		return mAnimatorSet != null ? mAnimatorSet.isRunning() : false;
	}

	@Override
	public void quickAnimator(boolean quickAnim) {
		// Read only when select builds its set, so it affects the next move, not one already
		// running.
		this.quickAnimator = quickAnim;
	}

	/**
	 * Stages the view that will enter on the next select in the same direction: for direction 2 it
	 * goes to the right preload offset, and for direction 1 to the left one, matching where
	 * select's incoming-view animators start.
	 */
	@Override
	public void readyPreloadView(View preView, int selectDirection) {
		if (preView != null) {
			if (preView instanceof PagerImageView) {
				((PagerImageView) preView).setViewSize(preloadViewSize);
				if (selectDirection == 2) {
					((PagerImageView) preView).imageAlignRight();
					((PagerImageView) preView).setViewPadding(rightViewPadding);
					// Translation X is set only for a PagerImageView with direction 1 or 2; any
					// other view keeps its current X.
					preView.setTranslationX((parentWidth + preloadViewSize.width) / 2);
				} else if (selectDirection == 1) {
					((PagerImageView) preView).imageAlignLeft();
					((PagerImageView) preView).setViewPadding(leftViewPadding);
					preView.setTranslationX(-(parentWidth + preloadViewSize.width) / 2);
				}
			}
			// Alpha and Y are set for any non-null view, whatever the direction.
			preView.setAlpha(0);
			preView.setTranslationY(translationY);
		}
	}

}
