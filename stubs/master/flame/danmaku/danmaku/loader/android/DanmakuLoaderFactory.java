// Stand-in for the bullet-comment library's DanmakuLoaderFactory, which is not served: every loader
// reads the whole comment file into memory; the parser of its kind reads the text.
package master.flame.danmaku.danmaku.loader.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import master.flame.danmaku.danmaku.loader.ILoader;
import master.flame.danmaku.danmaku.parser.IDataSource;

public class DanmakuLoaderFactory {
    public static final String TAG_BILI = "bili";
    public static final String TAG_ACFUN = "acfun";

    public static ILoader create(String tag) {
        return new TextLoader();
    }

    /** Holds the loaded comment file as text. */
    public static class TextSource implements IDataSource<String> {
        private String text;

        TextSource(String text) {
            this.text = text;
        }

        @Override
        public String data() {
            return text;
        }

        @Override
        public void release() {
            text = null;
        }
    }

    private static class TextLoader implements ILoader {
        private TextSource source;

        @Override
        public void load(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            source = new TextSource(out.toString("UTF-8"));
        }

        @Override
        public IDataSource<?> getDataSource() {
            return source;
        }
    }
}
