package com.landerel.app.widget.infinitegallery;

/**
 * Tag of an InfiniteGallery child: its fixed slot in the ring of views and the data item it
 * shows, which changes when the view is recycled.
 */
public class ItemInfo {
    private final int viewPosition;
    private int dataPosition;

    public ItemInfo(int viewPosition, int dataPosition) {
        this.viewPosition = viewPosition;
        this.dataPosition = dataPosition;
    }

    public int getViewPosition() {
        return viewPosition;
    }

    public int getDataPosition() {
        return dataPosition;
    }

    public void setDataPosition(int dataPosition) {
        this.dataPosition = dataPosition;
    }
}
