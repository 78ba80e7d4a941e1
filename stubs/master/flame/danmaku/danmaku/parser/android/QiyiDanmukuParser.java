// Stand-in for the bullet-comment library's QiyiDanmukuParser, which is not served. Reads the XML
// comment file that QiyiDanmakuLoader inflates: <bulletInfo> entries with <content>, <showTime>
// (seconds) and <color> (hex RGB).
package master.flame.danmaku.danmaku.parser.android;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class QiyiDanmukuParser extends BaseDanmakuParser {

    @Override
    public Danmakus parse() {
        Danmakus result = new Danmakus();
        if (mDataSource == null || !(mDataSource.data() instanceof String)) {
            return result;
        }
        try {
            XmlPullParser xp = Xml.newPullParser();
            xp.setInput(new StringReader((String) mDataSource.data()));
            String content = null;
            String showTime = null;
            String color = null;
            for (int ev = xp.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xp.next()) {
                if (ev == XmlPullParser.START_TAG) {
                    String name = xp.getName();
                    if ("bulletInfo".equals(name)) {
                        content = null;
                        showTime = null;
                        color = null;
                    } else if ("content".equals(name)) {
                        content = xp.nextText();
                    } else if ("showTime".equals(name)) {
                        showTime = xp.nextText().trim();
                    } else if ("color".equals(name)) {
                        color = xp.nextText().trim();
                    }
                } else if (ev == XmlPullParser.END_TAG && "bulletInfo".equals(xp.getName())
                        && content != null && showTime != null) {
                    int textColor = -1;
                    if (color != null && color.length() > 0) {
                        textColor = (int) (Long.parseLong(color, 16) | 0xFF000000L);
                    }
                    long time = (long) (Float.parseFloat(showTime) * 1000);
                    result.addItem(new BaseDanmaku(BaseDanmaku.TYPE_SCROLL_RL, time, content, textColor, 25f));
                }
            }
        } catch (Exception e) {
            android.util.Log.w("QiyiDanmukuParser", "parse failed", e);
        }
        return result;
    }
}
