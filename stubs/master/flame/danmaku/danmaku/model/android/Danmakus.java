// Stand-in for the bullet-comment library's Danmakus, which is not served: a time-ordered comment list.
package master.flame.danmaku.danmaku.model.android;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakuIterator;
import master.flame.danmaku.danmaku.model.IDanmakus;

public class Danmakus implements IDanmakus {
    private final List<BaseDanmaku> items = new ArrayList<BaseDanmaku>();
    private ArrayList<BaseDanmaku> subCopy;

    @Override
    public synchronized boolean addItem(BaseDanmaku item) {
        for (BaseDanmaku d : items) {
            if (d == item) {
                return false;
            }
        }
        int i = items.size();
        while (i > 0 && items.get(i - 1).time > item.time) {
            i--;
        }
        items.add(i, item);
        return true;
    }

    @Override
    public synchronized IDanmakus sub(long begin, long end) {
        Danmakus ret = new Danmakus();
        ArrayList<BaseDanmaku> copy = new ArrayList<BaseDanmaku>();
        for (BaseDanmaku d : items) {
            if (d.time >= begin && d.time < end) {
                ret.items.add(d);
                copy.add(d);
            }
        }
        subCopy = copy;
        return ret;
    }

    @Override
    public synchronized ArrayList<BaseDanmaku> getcpDanmuData() {
        return subCopy == null ? null : new ArrayList<BaseDanmaku>(subCopy);
    }

    @Override
    public synchronized int size() {
        return items.size();
    }

    @Override
    public synchronized BaseDanmaku first() {
        return items.isEmpty() ? null : items.get(0);
    }

    @Override
    public synchronized BaseDanmaku last() {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    @Override
    public synchronized void clear() {
        items.clear();
    }

    /** Iterates over a snapshot; remove() drops the last returned comment from this list. */
    @Override
    public synchronized IDanmakuIterator iterator() {
        final List<BaseDanmaku> snapshot = new ArrayList<BaseDanmaku>(items);
        return new IDanmakuIterator() {
            private int next = 0;

            @Override
            public boolean hasNext() {
                return next < snapshot.size();
            }

            @Override
            public BaseDanmaku next() {
                return snapshot.get(next++);
            }

            @Override
            public void remove() {
                BaseDanmaku d = snapshot.get(next - 1);
                synchronized (Danmakus.this) {
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i) == d) {
                            items.remove(i);
                            break;
                        }
                    }
                }
            }
        };
    }
}
