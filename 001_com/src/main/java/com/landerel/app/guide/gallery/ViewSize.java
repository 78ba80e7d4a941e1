package com.landerel.app.guide.gallery;

/**
 * Width and height in pixels of a gallery item, animated by ViewSizeEvaluator and applied by
 * PagerImageView.setViewSize.
 */
public class ViewSize {
	public int width;
	public int height;

	public ViewSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
