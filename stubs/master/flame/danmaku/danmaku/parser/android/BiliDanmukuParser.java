// Stand-in for the bullet-comment library's BiliDanmukuParser, which is not served. Reads the XML
// comment file: <d p="seconds,mode,size,color,...">text</d>.
package master.flame.danmaku.danmaku.parser.android;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class BiliDanmukuParser extends BaseDanmakuParser {

    @Override
    public Danmakus parse() {
        Danmakus result = new Danmakus();
        if (mDataSource == null || !(mDataSource.data() instanceof String)) {
            return result;
        }
        try {
            XmlPullParser xp = Xml.newPullParser();
            xp.setInput(new StringReader((String) mDataSource.data()));
            for (int ev = xp.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xp.next()) {
                if (ev != XmlPullParser.START_TAG || !"d".equals(xp.getName())) {
                    continue;
                }
                String p = xp.getAttributeValue(null, "p");
                String text = xp.nextText();
                if (p == null) {
                    continue;
                }
                String[] f = p.split(",");
                if (f.length < 4) {
                    continue;
                }
                long time = (long) (Float.parseFloat(f[0]) * 1000);
                int type = Integer.parseInt(f[1]);
                float size = Float.parseFloat(f[2]);
                int color = (int) (Long.parseLong(f[3]) | 0xFF000000L);
                result.addItem(new BaseDanmaku(type, time, text, color, size));
            }
        } catch (Exception e) {
            android.util.Log.w("BiliDanmukuParser", "parse failed", e);
        }
        return result;
    }
}
