// Stand-in for the bullet-comment library's IDanmakus, which is not served: comments kept in time order.
package master.flame.danmaku.danmaku.model;

import java.util.ArrayList;

public interface IDanmakus {
    /** Adds a comment in time order; false if this very comment is already held. */
    boolean addItem(BaseDanmaku item);

    /** The comments with begin <= time < end; they are also kept as the copy getcpDanmuData returns. */
    IDanmakus sub(long begin, long end);

    /** A copy of the comments the last sub() took. */
    ArrayList<BaseDanmaku> getcpDanmuData();

    int size();

    BaseDanmaku first();

    BaseDanmaku last();

    IDanmakuIterator iterator();

    void clear();
}
