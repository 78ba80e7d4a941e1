/*
 * Interpolates each padding side linearly between two ViewPadding values for ObjectAnimator and
 * returns a new object, leaving both endpoints unchanged.
 */
package com.landerel.app.guide.gallery;

import android.animation.TypeEvaluator;

public class ViewPaddingEvaluator implements TypeEvaluator<ViewPadding> {
	public ViewPadding evaluate(float fraction, ViewPadding startValue, ViewPadding endValue) {
		ViewPadding viewPadding = new ViewPadding(0, 0, 0, 0);
		// The cast truncates toward zero: left 10 to 25 at fraction 0.5 gives 17.
		viewPadding.left = (int) (startValue.left + (endValue.left - startValue.left) * fraction);
		viewPadding.top = (int) (startValue.top + (endValue.top - startValue.top) * fraction);
		viewPadding.right = (int) (startValue.right + (endValue.right - startValue.right) * fraction);
		viewPadding.bottom = (int) (startValue.bottom + (endValue.bottom - startValue.bottom) * fraction);
		return viewPadding;
	}
}
