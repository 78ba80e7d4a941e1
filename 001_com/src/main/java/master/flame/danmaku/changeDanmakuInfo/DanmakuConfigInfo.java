/*
 * Plain holder for one snapshot of danmaku display settings: alpha, font size, duration, density
 * and three boolean switches. TheFinalDanmakuConfig.getConfig fills it through the setters, and
 * readers then use the getters.
 */
package master.flame.danmaku.changeDanmakuInfo;

public class DanmakuConfigInfo {
    /**
     * alpha, font and duration are stored as given, with no range checks; whatever value the
     * caller passes is what a later getter returns.
     */
    private float alpha;
    private float font;
    private float duration;
    private int density;
    private boolean blockArea;//是否禁止滚动
    private boolean filterEmoji;//是否关闭emoji弹幕
    private boolean filterColortext;//是否关闭彩色弹幕
    private boolean reset;

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getFont() {
        return font;
    }

    public void setFont(float font) {
        this.font = font;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    //弹幕密度
    public int getDensity() {
        return density;
    }

    public void setDensity(int density) {
        this.density = density;
    }

    //是否禁用滚动弹幕
    public boolean getBlockArea() {
        return blockArea;
    }

    public void setBlockArea(boolean blockArea) {
        this.blockArea = blockArea;
    }

    //是否过滤emoji表情
    public boolean getFilterEmoji() {
        return filterEmoji;
    }

    public void setFilterEmoji(boolean filterEmoji) {
        this.filterEmoji = filterEmoji;
    }

    //是否过滤带颜色弹幕
    public boolean getFilterColortext() {
        return filterColortext;
    }

    public void setFilterColortext(boolean filterColortext) {
        this.filterColortext = filterColortext;
    }
}
