// Stand-in for the bullet-comment library's BaseDanmaku, which is not served: one comment.
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {
    /** Comment types, numbered as the comment files' mode field. */
    public static final int TYPE_SCROLL_RL = 1;
    public static final int TYPE_FIX_BOTTOM = 4;
    public static final int TYPE_FIX_TOP = 5;
    public static final int TYPE_SCROLL_LR = 6;
    public static final int TYPE_SPECIAL = 7;

    /** Time on screen, in ms; the app's filter rescales it from originTime by the playback speed. */
    public long time;
    /** Time in the comment file, in ms. */
    public long originTime;
    public CharSequence text;
    public int textColor = -1;
    public float textSize = 25f;
    public int type = TYPE_SCROLL_RL;

    public BaseDanmaku() {
    }

    public BaseDanmaku(int type, long timeMs, CharSequence text, int textColor, float textSize) {
        this.type = type;
        this.time = timeMs;
        this.originTime = timeMs;
        this.text = text;
        this.textColor = textColor;
        this.textSize = textSize;
    }
}
