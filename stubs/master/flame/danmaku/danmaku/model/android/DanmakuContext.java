// Stand-in for the bullet-comment library's DanmakuContext, which is not served: the drawing settings.
package master.flame.danmaku.danmaku.model.android;

import java.util.HashMap;
import java.util.Map;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class DanmakuContext {
    /** Base time a comment stays on screen, in ms; multiplied by the scroll speed factor. */
    public static final long BASE_DURATION = 10000L;

    public float transparency = 1f;
    public float scaleTextSize = 1f;
    public float scrollSpeedFactor = 1f;
    public int style;
    public float styleValue;
    public boolean duplicateMerging;
    public final Map<Integer, Boolean> typeVisible = new HashMap<Integer, Boolean>();
    public Map<Integer, Integer> maximumLines = new HashMap<Integer, Integer>();
    public Map<Integer, Boolean> preventOverlapping = new HashMap<Integer, Boolean>();

    public static DanmakuContext create() {
        return new DanmakuContext();
    }

    public DanmakuContext setDanmakuTransparency(float p) {
        transparency = p;
        return this;
    }

    public DanmakuContext setFBDanmakuVisibility(boolean visible) {
        typeVisible.put(BaseDanmaku.TYPE_FIX_BOTTOM, visible);
        return this;
    }

    public DanmakuContext setFTDanmakuVisibility(boolean visible) {
        typeVisible.put(BaseDanmaku.TYPE_FIX_TOP, visible);
        return this;
    }

    public DanmakuContext setSpecialDanmakuVisibility(boolean visible) {
        typeVisible.put(BaseDanmaku.TYPE_SPECIAL, visible);
        return this;
    }

    public DanmakuContext setL2RDanmakuVisibility(boolean visible) {
        typeVisible.put(BaseDanmaku.TYPE_SCROLL_LR, visible);
        return this;
    }

    public DanmakuContext setDanmakuStyle(int style, float value) {
        this.style = style;
        this.styleValue = value;
        return this;
    }

    public DanmakuContext setDuplicateMergingEnabled(boolean enabled) {
        duplicateMerging = enabled;
        return this;
    }

    public DanmakuContext setScrollSpeedFactor(float factor) {
        scrollSpeedFactor = factor;
        return this;
    }

    public DanmakuContext setScaleTextSize(float scale) {
        scaleTextSize = scale;
        return this;
    }

    public DanmakuContext setMaximumLines(Map<Integer, Integer> pairs) {
        maximumLines = pairs;
        return this;
    }

    public DanmakuContext preventOverlapping(Map<Integer, Boolean> pairs) {
        preventOverlapping = pairs;
        return this;
    }

    public boolean isVisible(int type) {
        Boolean v = typeVisible.get(type);
        return v == null || v;
    }

    public long duration() {
        return (long) (BASE_DURATION * scrollSpeedFactor);
    }
}
