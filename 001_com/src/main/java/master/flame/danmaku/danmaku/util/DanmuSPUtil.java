/*
 * Stores danmaku display settings in a private SharedPreferences file. getInstance creates the
 * singleton and opens the preferences through ContextUtil's context on first use, so it must be
 * called before any instance method. Each typed setter goes through setParam and returns the
 * singleton for chaining. Each getter passes its default to getParam, whose runtime boxed type
 * picks the matching SharedPreferences getter. The getDef methods return the built-in defaults
 * without reading storage.
 */
package master.flame.danmaku.danmaku.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.telledex.utils.ContextUtil;

public class DanmuSPUtil {

	private static DanmuSPUtil instance;

	private static String DANMAKU_SHAREDFREFERENCES_NAME = "CurrentDanmakuConfig";
	private static SharedPreferences mSharedPreferences;

	public static synchronized DanmuSPUtil getInstance() {

		if (instance == null) {

			instance = new DanmuSPUtil();

			if (mSharedPreferences == null) {
				mSharedPreferences = ContextUtil.getContext()
						.getSharedPreferences(DANMAKU_SHAREDFREFERENCES_NAME,
								Context.MODE_PRIVATE);
			}

		}
		return instance;
	}

	public void setParam(String key, Object object) {

		// A null value deletes the key instead of storing anything.
		if (null == object) {

			removeParam(key);

		} else {
			// Dispatches on the boxed runtime type: a primitive float argument arrives as Float,
			// so it is stored with putFloat. A type outside the five handled ones puts nothing,
			// yet commit still runs.
			String type = object.getClass().getSimpleName();
			SharedPreferences.Editor editor = mSharedPreferences.edit();

			if ("String".equals(type)) {
				editor.putString(key, (String) object);
			} else if ("Integer".equals(type)) {
				editor.putInt(key, (Integer) object);
			} else if ("Boolean".equals(type)) {
				editor.putBoolean(key, (Boolean) object);
			} else if ("Float".equals(type)) {
				editor.putFloat(key, (Float) object);
			} else if ("Long".equals(type)) {
				editor.putLong(key, (Long) object);
			}
			// commit writes synchronously, and its success flag is not checked.
			editor.commit();

		}

	}

	public Object getParam(String key, Object defaultObject) {

		// defaultObject must be non-null, since its class chooses the getter; an unhandled type
		// yields null. The default's type must also match how the key was stored, or
		// SharedPreferences throws ClassCastException.
		String type = defaultObject.getClass().getSimpleName();
		if ("String".equals(type)) {

			return mSharedPreferences.getString(key, (String) defaultObject);

		} else if ("Integer".equals(type)) {

			return mSharedPreferences.getInt(key,
					(Integer) defaultObject);

		} else if ("Boolean".equals(type)) {

			return mSharedPreferences.getBoolean(key,
					(Boolean) defaultObject);

		} else if ("Float".equals(type)) {

			return mSharedPreferences.getFloat(key, (Float) defaultObject);

		} else if ("Long".equals(type)) {

			return mSharedPreferences.getLong(key, (Long) defaultObject);

		}

		return null;
	}

	private void removeParam(String key) {

		SharedPreferences.Editor editor = mSharedPreferences.edit();

		editor.remove(key);

		editor.commit();

	}
	
	
	private static final String DURATION = "duration";

	private static final float defDuration = 15000f;

	public DanmuSPUtil setDuration(float mDuration) {

		setParam(DURATION, mDuration);

		return instance;
	}

	public float getDuration() {

		// defDuration is a float, so it is boxed to Float and read with getFloat; the cast back
		// succeeds because that branch returns a Float.
		return (Float) getParam(DURATION, defDuration);

	}
	
private static final String ALPHA = "alpha";
    
    private static final float defAlpha = 219.3f;//219.3
    
    
    public DanmuSPUtil setAlpha(float mAlpha){
    	
    	setParam(ALPHA, mAlpha);
    	return instance;
    }
    
    public float getAlpha(){
    	
    	
    	return (Float) getParam(ALPHA, defAlpha);
    	
    }
    
    private static final String FONT = "font";
    
    /**
     * Declared float although written as 30, so the font is stored and read as a Float, matching
     * setFont.
     */
    private static final float  defFont = 30;
    
    public DanmuSPUtil setFont(float mFont){
    	setParam(FONT, mFont);
		return instance;
    	
    }
    public float getFont(){
    	
    	return (Float) getParam(FONT, defFont);
    }
    
    private static final String DENSITY = "density";
    
    /**
     * An int default means density is read with getInt, matching setDensity, which boxes its
     * argument to Integer.
     */
    private static final int  defDensity = 30;
    
    
    public DanmuSPUtil setDensity(int mDensity){
    	setParam(DENSITY, mDensity);
		return instance;
    	
    }
    
    public int getDensity(){
    	
    	return  (Integer) getParam(DENSITY, defDensity);
    }
    
    private static final String BLOCK_AREA = "block_area";
    
    private static final boolean  defBlockArea = true;
    
    
    public DanmuSPUtil setBlockArea(boolean mBlockArea){
    	setParam(BLOCK_AREA, mBlockArea);
		return instance;
    	
    }
    
    public boolean getBlockArea(){
    	return  (Boolean) getParam(BLOCK_AREA, defBlockArea);
    }
    
    private static final String FILTER_EMOJI = "filter_emoji";
    
    private static final boolean  defFilterEmoji = true;
    
    public DanmuSPUtil setFilterEmoji(boolean mFIlterEmoji){
    	setParam(FILTER_EMOJI, mFIlterEmoji);
		return instance;
    	
    }
    
    public boolean getFilterEmoji(){
    	return  (Boolean) getParam(FILTER_EMOJI, defFilterEmoji);
    }
    
    private static final String FILTER_COLORTEXT = "filter_colortext";
    
    private static final boolean  defFilterColorText = true;
    
    public DanmuSPUtil setFilterColorText(boolean mFilterColorText){
    	setParam(FILTER_COLORTEXT, mFilterColorText);
		return instance;
    	
    }
    
    public boolean getFilterColorText(){
    	   	
    	return  (Boolean) getParam(FILTER_COLORTEXT, defFilterColorText);
    	
    }
    
    private static final String RESET = "reset";

	//get default params

    public float getDefAlpha() {
		return defAlpha;
	}

    public float getDefFont() {
		return defFont;
	}

    public float getDefDuration() {
		return defDuration;
	}

    public int getDefDensity() {
		return defDensity;
	}
    private static final int  defPadding = 15;

    public int getDefPadding() {
		return defPadding;
	}

    public boolean getDefBlockArea() {
		return defBlockArea;
	}

    public boolean getDefFilterEmoji() {
		return defFilterEmoji;
	}

    public boolean getDefFilterColorText() {
		return defFilterColorText;
	}

	
}
