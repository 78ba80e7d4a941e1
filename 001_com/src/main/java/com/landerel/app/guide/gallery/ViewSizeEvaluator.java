/*
 * Linearly interpolates width and height between two ViewSize values into a new object; e.g. width
 * 600 to 900 at fraction 0.25 gives 675.
 */
package com.landerel.app.guide.gallery;

import android.animation.TypeEvaluator;

public class ViewSizeEvaluator implements TypeEvaluator<ViewSize>{
	public ViewSize evaluate(float fraction, ViewSize startValue,
			ViewSize endValue) {
		ViewSize viewSize = new ViewSize(0, 0);
		viewSize.width = (int) (startValue.width + (endValue.width - startValue.width)*fraction);
		viewSize.height = (int) (startValue.height + (endValue.height - startValue.height)*fraction);
		return viewSize;
	}
}
