// Stand-in for the bullet-comment library's IDanmakuIterator, which is not served.
package master.flame.danmaku.danmaku.model;

public interface IDanmakuIterator {
    boolean hasNext();

    BaseDanmaku next();

    void remove();
}
