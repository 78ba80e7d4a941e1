/*
 * Keeps the current danmaku settings in one process-wide object, which is built from the values
 * stored by DanmuSPUtil on the first getInstance call. updateConfig applies string key/value
 * changes and returns whether the caller should send an update message. needSendMessage limits
 * that to one message until getConfig with resetFlag true, setNeedSendMessage or
 * resetFinalConfigToDanmuSP turns it back on. getConfig copies the fields into a
 * DanmakuConfigInfo. The fluent setters change fields directly and are not synchronized.
 */
package master.flame.danmaku.changeDanmakuInfo;

import android.util.Log;

import java.util.HashMap;

import master.flame.danmaku.danmaku.util.DanmuSPUtil;

/**
 * 弹幕配置
 */
public class TheFinalDanmakuConfig {
    /**
     * These are the keys read from the map passed to updateConfig.
     */
    private static final String RESET = "reset";
    private static final String ALPHA = "alpha";//透明参数
    private static final String FONT = "font";//字号大小
    private static final String DURATION = "duration";//弹幕速度
    private static final String DENSITY = "density";//描述：弹幕密度
    private static final String BLOCK_AREA = "block_area";//描述：弹幕禁止滚动
    private static final String FILTER_EMOJI = "filter_emoji";//描述：是否关闭emoji弹幕
    private static final String FILTER_COLORTEXT = "filter_colortext";//描述：是否关闭彩色弹幕
    private static final String TAG = "TheFinalDanmakuConfig";
    /**
     * One-shot gate: while it is true, the next updateConfig that is not alpha-only returns true
     * and clears it.
     */
    private boolean needSendMessage = true;
    private static TheFinalDanmakuConfig instance;
    private float alpha;
    private float font;
    private float duration;
    private int density;
    private boolean blockArea;
    private boolean filterEmoji;
    private boolean filterColortext;

    private TheFinalDanmakuConfig(float mAlpha, float mFont, float mDuration, int mDensity, boolean mBlockArea, boolean mFilterEmoji, boolean mFilterColortext){
        alpha = mAlpha;
        font = mFont;
        duration = mDuration;
        density = mDensity;
        blockArea = mBlockArea;
        filterEmoji = mFilterEmoji;
        filterColortext = mFilterColortext;
    }

    private TheFinalDanmakuConfig(){}

    /**
     * Synchronized so that only one instance is created. The first call reads all seven stored
     * values from DanmuSPUtil, and later calls return the same object without reading them again.
     */
    public static synchronized TheFinalDanmakuConfig getInstance(){
        if(instance == null){
            instance =  new TheFinalDanmakuConfig(DanmuSPUtil.getInstance().getAlpha(),
                    DanmuSPUtil.getInstance().getFont(), DanmuSPUtil.getInstance().getDuration(),
                    DanmuSPUtil.getInstance().getDensity(), DanmuSPUtil.getInstance().getBlockArea(),
                    DanmuSPUtil.getInstance().getFilterEmoji(), DanmuSPUtil.getInstance().getFilterColorText());
        }
        return instance;
    }

    /**
     * Example: a map of {alpha:"0.5"} leaves onlyChangeAlpha true, so it returns false and leaves
     * the gate alone. {alpha:"0.5", font:"20"} or an empty map returns true if the gate is open,
     * and that closes the gate.
     */
    public synchronized boolean updateConfig(HashMap<String, String> map){
        boolean onlyChangeAlpha = false;
        boolean sendMessage = false;
        try{
            // Any non-null reset value, even "false", takes this branch and loads the DanmuSPUtil
            // defaults into all seven fields. onlyChangeAlpha stays false on this path.
            if(map.get(RESET) != null){//恢复默认设置
                if(Boolean.parseBoolean(map.get(RESET))){

                }
                this.alpha = DanmuSPUtil.getInstance().getDefAlpha();
                this.font = DanmuSPUtil.getInstance().getDefFont();
                this.duration = DanmuSPUtil.getInstance().getDefDuration();
                this.density = DanmuSPUtil.getInstance().getDefDensity();
                this.blockArea = DanmuSPUtil.getInstance().getDefBlockArea();
                this.filterEmoji = DanmuSPUtil.getInstance().getDefFilterEmoji();
                this.filterColortext = DanmuSPUtil.getInstance().getDefFilterColorText();
            }else{
                // Keys are checked in a fixed order. Alpha sets the flag and any later key clears
                // it, so the flag ends true only when alpha is the only recognized key present.
                if(map.get(ALPHA) != null){
                    this.alpha = Float.parseFloat(map.get(ALPHA));
                    onlyChangeAlpha = true;
                }
                if(map.get(FONT) != null){
                    this.font = Float.parseFloat(map.get(FONT));
                    onlyChangeAlpha = false;
                }
                if(map.get(DENSITY) != null){
                    this.density = Integer.parseInt(map.get(DENSITY));
                    onlyChangeAlpha = false;
                }
                if(map.get(DURATION) != null){
                    this.duration = Float.parseFloat(map.get(DURATION));
                    onlyChangeAlpha = false;
                }
                if(map.get(BLOCK_AREA) != null){
                    this.blockArea = Boolean.parseBoolean(map.get(BLOCK_AREA));
                    onlyChangeAlpha = false;
                }
                if(map.get(FILTER_EMOJI) != null){
                    this.filterEmoji = Boolean.parseBoolean(map.get(FILTER_EMOJI));
                    onlyChangeAlpha = false;
                }
                if(map.get(FILTER_COLORTEXT) != null){
                    this.filterColortext = Boolean.parseBoolean(map.get(FILTER_COLORTEXT));
                    onlyChangeAlpha = false;
                }
            }
            if(!onlyChangeAlpha){
                if(this.needSendMessage){
                    sendMessage = true;
                    this.needSendMessage = false;
                }
            }

        }catch(Exception e){
        }

        // A parse failure, such as font "abc" or a null map, is caught. Fields set before the
        // failing key keep their new values, later keys and the gate step are skipped, and false
        // is returned.
        return sendMessage;
    }

    /**
     * Copies every field into configInfo under the same lock as updateConfig, so the snapshot is
     * never half-updated. A true resetFlag reopens the gate for the next updateConfig.
     */
    public synchronized void getConfig(DanmakuConfigInfo configInfo, boolean resetFlag){
        Log.i(TAG, "获取更新弹幕的配置信息");
        configInfo.setAlpha(this.alpha);
        configInfo.setFont(this.font);
        configInfo.setDuration(this.duration);
        configInfo.setDensity(this.density);
        configInfo.setBlockArea(this.blockArea);
        configInfo.setFilterEmoji(this.filterEmoji);
        configInfo.setFilterColortext(this.filterColortext);
        if(resetFlag){
            this.needSendMessage = true;
        }
    }

    public void setNeedSendMessage(boolean b){
        this.needSendMessage = b;
    }

    /**
     * Each setter returns the static instance, which is this object when it was obtained through
     * getInstance. This allows chained calls, but those calls take no lock.
     */
    public TheFinalDanmakuConfig setAlpha(float alpha){
        this.alpha = alpha;
        return this.instance;
    }

    public TheFinalDanmakuConfig setFont(float font){
        this.font = font;
        return this.instance;
    }

    public TheFinalDanmakuConfig setDuration(float duration){
        this.duration = duration;
        return this.instance;
    }

    public TheFinalDanmakuConfig setDensity(int density){
        this.density = density;
        return this.instance;
    }

    public TheFinalDanmakuConfig setBlockArea(boolean blockArea){
        this.blockArea = blockArea;
        return this.instance;
    }

    public TheFinalDanmakuConfig setFilterEmoji(boolean filterEmoji){
        this.filterEmoji = filterEmoji;
        return this.instance;
    }

    public TheFinalDanmakuConfig setFilterColortext(boolean filterColortext){
        this.filterColortext = filterColortext;
        return this.instance;
    }

    public float getAlpha(){
        return this.alpha;
    }

    public float getFont(){
        return  this.font;
    }

    public  float getDuration(){
        return this.duration;
    }

    public int getDensity(){
        return this.density;
    }

    public boolean isBlockArea(){
        return this.blockArea;
    }

    public boolean isFilterEmoji(){
        return this.filterEmoji;
    }

    public boolean isFilterColortext(){
        return this.filterColortext;
    }

    /**
     * Reloads the stored values from DanmuSPUtil, not the defaults, and reopens the gate. It runs
     * without the lock that updateConfig and getConfig hold.
     */
    public void resetFinalConfigToDanmuSP(){
        this.needSendMessage = true;
        this.alpha = DanmuSPUtil.getInstance().getAlpha();
        this.density = DanmuSPUtil.getInstance().getDensity();
        this.duration = DanmuSPUtil.getInstance().getDuration();
        this.blockArea = DanmuSPUtil.getInstance().getBlockArea();
        this.filterColortext = DanmuSPUtil.getInstance().getFilterColorText();
        this.filterEmoji = DanmuSPUtil.getInstance().getFilterEmoji();
        this.font = DanmuSPUtil.getInstance().getFont();
    }

}
