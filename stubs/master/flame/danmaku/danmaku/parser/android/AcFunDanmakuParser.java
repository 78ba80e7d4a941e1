// Stand-in for the bullet-comment library's AcFunDanmakuParser, which is not served. Reads the JSON
// comment file: arrays of {"c": "seconds,color,mode,size,...", "m": text}.
package master.flame.danmaku.danmaku.parser.android;

import org.json.JSONArray;
import org.json.JSONObject;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;

public class AcFunDanmakuParser extends BaseDanmakuParser {

    @Override
    public Danmakus parse() {
        Danmakus result = new Danmakus();
        if (mDataSource == null || !(mDataSource.data() instanceof String)) {
            return result;
        }
        try {
            collect(new JSONArray((String) mDataSource.data()), result);
        } catch (Exception e) {
            android.util.Log.w("AcFunDanmakuParser", "parse failed", e);
        }
        return result;
    }

    private void collect(JSONArray arr, Danmakus result) throws Exception {
        for (int i = 0; i < arr.length(); i++) {
            Object o = arr.get(i);
            if (o instanceof JSONArray) {
                collect((JSONArray) o, result);
            } else if (o instanceof JSONObject) {
                JSONObject obj = (JSONObject) o;
                String[] f = obj.optString("c").split(",");
                if (f.length < 4) {
                    continue;
                }
                long time = (long) (Float.parseFloat(f[0]) * 1000);
                int color = (int) (Long.parseLong(f[1]) | 0xFF000000L);
                int type = Integer.parseInt(f[2]);
                float size = Float.parseFloat(f[3]);
                result.addItem(new BaseDanmaku(type, time, obj.optString("m"), color, size));
            }
        }
    }
}
