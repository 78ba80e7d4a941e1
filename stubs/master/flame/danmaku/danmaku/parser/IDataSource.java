// Stand-in for the bullet-comment library's IDataSource, which is not served.
package master.flame.danmaku.danmaku.parser;

public interface IDataSource<T> {
    T data();

    void release();
}
