package com.telledex.simpleplayer;

/**
 * Scale and offset a phone asks the picture view to apply.
 */
public class PictureResizeInfo {
    private final double mScale;
    private final double mOffsetX;
    private final double mOffsetY;

    public PictureResizeInfo(double scale, double offsetX, double offsetY) {
        mScale = scale;
        mOffsetX = offsetX;
        mOffsetY = offsetY;
    }

    public double getScale() {
        return mScale;
    }

    public double getOffsetX() {
        return mOffsetX;
    }

    public double getOffsetY() {
        return mOffsetY;
    }
}
