package com.landerel.app.guide.gallery;

/**
 * Padding in pixels of a gallery item, animated by ViewPaddingEvaluator and applied by
 * PagerImageView.setViewPadding.
 */
public class ViewPadding {
	public int left;
	public int top;
	public int right;
	public int bottom;

	public ViewPadding(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
