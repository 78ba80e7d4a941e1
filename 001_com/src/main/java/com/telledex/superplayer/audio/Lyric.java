package com.telledex.superplayer.audio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A decoded LRC lyric: the header tags (title, artist, album, author, offset in ms) and the timed
 * lines in start-time order.
 */
public class Lyric {
    private String ti;
    private String ar;
    private String al;
    private String by;
    private int offset;
    private final List<LyricItem> items = new ArrayList<LyricItem>();

    /**
     * Adds the lines not held yet and keeps all of them in start-time order, so lines of several
     * time tags land at each of their times.
     */
    public void addLyricItems(List<LyricItem> newItems) {
        for (LyricItem item : newItems) {
            if (!items.contains(item)) {
                items.add(item);
            }
        }
        Collections.sort(items, new Comparator<LyricItem>() {
            @Override
            public int compare(LyricItem a, LyricItem b) {
                return Long.compare(a.getStartTime(), b.getStartTime());
            }
        });
    }

    /** The line at the index, or null outside the lines. */
    public LyricItem getLyricItem(int index) {
        if (index < 0 || index >= items.size()) {
            return null;
        }
        return items.get(index);
    }

    public int getLyricItemsCount() {
        return items.size();
    }

    public String getTi() {
        return ti;
    }

    public void setTi(String ti) {
        this.ti = ti;
    }

    public String getAr() {
        return ar;
    }

    public void setAr(String ar) {
        this.ar = ar;
    }

    public String getAl() {
        return al;
    }

    public void setAl(String al) {
        this.al = al;
    }

    public String getBy() {
        return by;
    }

    public void setBy(String by) {
        this.by = by;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
