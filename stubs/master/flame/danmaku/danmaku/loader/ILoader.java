// Stand-in for the bullet-comment library's ILoader, which is not served.
package master.flame.danmaku.danmaku.loader;

import java.io.InputStream;

import master.flame.danmaku.danmaku.parser.IDataSource;

public interface ILoader {
    void load(InputStream in) throws java.io.IOException;

    IDataSource<?> getDataSource();
}
