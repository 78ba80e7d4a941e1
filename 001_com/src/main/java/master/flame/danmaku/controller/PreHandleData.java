/*
 * Rescales and thins out danmaku on a background thread, then merges the survivors into the
 * collection being drawn. handleIqiyiDanmu and handleABDanmu copy their arguments into fields and
 * call startHandleData, which cancels any earlier HandleDataTask and starts it on a new thread.
 * The task writes its output to resultData while holding the static lock. getHandledDanmu holds
 * the same lock while it trims the drawn collection to a window around the current time, records
 * its first and last times, and appends any pending resultData once. The firstTime and lastTime it
 * records are what the next task uses to skip items inside the span already on screen.
 */
package master.flame.danmaku.controller;

import android.util.Log;

import java.util.ArrayList;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakuIterator;
import master.flame.danmaku.danmaku.model.IDanmakus;

public class PreHandleData {

	/**
	 * 当前待处理的弹幕
	 */
	private BaseDanmaku mydanmu;
    private static final String  TAG = "PreHandleData";
    /**
     * 总弹幕
     */
    private IDanmakus allIDanmakus;
    /**
     * 处理后的弹幕
     */
    private ArrayList<BaseDanmaku> resultData;
    /**
     * 当前绘制弹幕中第一条和最后一条的时间
     */
    private long firstTime = 0;
    private long lastTime = 0;
    private double baseTime;
    private float videoSpeed;
    private long beginM;
    private long endM;
    private int danmuDens;//需要显示的弹幕密度
    private float danmuDuration;
    private HandleDataTask mHandleDataTask = null;
    private boolean isIqiyi;
    private boolean isFiltEmoji;
    private boolean isFiltCol;
    /**
     *按密度过滤时，记录该时间区间内是否已经出现过弹幕
     *实现方法：若有值出现，则出现值的位置为真，过滤掉真
     */
    private boolean[] denDanmu = new boolean[200];
    private static Object lock = new Object();
    private int index =0;
    //弹幕时间分段的间隔，index 为 mydanmu.time/interval % danmuDens；
    private double interval = 0;
    public IDanmakus getHandledDanmu(long curTime,IDanmakus originData,long duration){
    	synchronized (lock) {
			// 移除现有弹幕数据中超出duration的数据
			// curTime前后超过duration+100毫秒的弹幕 移除
			IDanmakuIterator myIDanmakuIterator = originData.iterator();
			while (myIDanmakuIterator.hasNext()) {
				mydanmu = myIDanmakuIterator.next();
				// Keeps items within duration+100 ms of curTime; e.g. curTime 10000 and duration
				// 3000 keep times from 6900 through 13100.
				if (mydanmu.time < (curTime - duration-100) || mydanmu.time > (curTime + duration+100)) {
					myIDanmakuIterator.remove();
				}
			}
			if (null == originData || originData.size() == 0) {
				firstTime = 0;
				lastTime = 0;
			} else {
				firstTime = originData.first().time;
				lastTime = originData.last().time;
			}
			// resultData is consumed once: after its items are added it is set to null, so the
			// next call does not add them again.
			if (resultData != null) {
				Log.i(TAG, "新添加的弹幕个数:" + resultData.size());
				for (int i = 0; i < resultData.size(); i++) {
					originData.addItem(resultData.get(i));
				}
				resultData = null;
			}
			Log.i(TAG, "传给绘制的数量:" + originData.size());
			return originData;
		}
    	
    }
  //处理爱奇艺弹幕
    public void handleIqiyiDanmu(double basetime, long beginMills, long endMills, 
    		float vSpeed,  IDanmakus danmuData ,float deltaTime, 
    		boolean isFiltCol, boolean isFiltEmoji,
    		int dens){
    	
    	Log.i(TAG, "进入handleIqiDanmu方法，触发线程处理弹幕");
    	    	
    	baseTime = basetime;
    	beginM = beginMills;
    	endM = endMills;
    	videoSpeed = vSpeed;
    	danmuDuration = deltaTime;
    	allIDanmakus = danmuData;
    	this.isFiltCol = isFiltCol;
    	this.isFiltEmoji = isFiltEmoji;
    	danmuDens = dens;
    	// Width in ms of each density slot; danmuDuration 15000 with dens 30 gives 500 ms, so the
    	// 30 slots span one danmuDuration and then repeat.
    	interval =  danmuDuration/danmuDens;
    	isIqiyi = true;
    	startHandleData();
    	
    }
    //处理暴风、乐视弹幕
    public void handleABDanmu(long basetime, IDanmakus danmuData ,float deltaTime){
    	
    	Log.i(TAG, "进入handleDanmu方法");
    	baseTime = basetime;
    	danmuDuration = deltaTime;
    	allIDanmakus = danmuData;
    	// Only the isIqiyi branch of HandleDataTask.run produces resultData, so with this flag
    	// false the started task leaves resultData as it was.
    	isIqiyi = false   ;
    	startHandleData();
    }
    
    private void startHandleData(){

    	// Cancelling only sets a flag that the old task checks between items; the new task still
    	// waits on the shared lock until the old one releases it.
    	if(mHandleDataTask != null){
    		mHandleDataTask.cancel();
    		mHandleDataTask = null;
    	}
    	mHandleDataTask = new HandleDataTask();
    	Thread model = new Thread(mHandleDataTask);
    	model.start();
    }
	/**
	 * 过滤掉表情文字信息
	 */
	public boolean filter(String character) {
	
		// True when the text holds at least one character of the Unicode category So (other
		// symbols, which includes many emoji), because removing them then changes the string.
		return !character.replaceAll("\\p{So}+", "").equals(character);

	}

    private class HandleDataTask implements Runnable{
    	private boolean canceled = false;
    	
    	public  void cancel(){
    		canceled = true;
    	}
		@Override
		public void run() {	
			synchronized(lock){
            if(isIqiyi==true){		
            //执行传值的任务	    		        		
            allIDanmakus.sub(beginM, endM);			
			ArrayList<BaseDanmaku> befData = allIDanmakus.getcpDanmuData();
			ArrayList<BaseDanmaku> aftData = new ArrayList<BaseDanmaku>();
			for (int i=0; i<danmuDens; i++) {
				denDanmu[i]  = false;
			}
			if(befData != null) {
			for (int i = 0; i < befData.size(); i++) {

				if(canceled){
            		return;
            	}
				mydanmu = befData.get(i);
				// Rescales the original time around baseTime by playback speed: originTime 20000,
				// baseTime 10000 and speed 2 give 15000.
				mydanmu.time = (long)((mydanmu.originTime - baseTime) / videoSpeed
						+ baseTime);
				// Keeps items at or outside the drawn span's edges. With emoji filtering on, the
				// text must contain neither '[' nor an So symbol. With colour filtering on,
				// textColor must be -1.
				if ((mydanmu.time <= firstTime || mydanmu.time >= lastTime)
						&& (!isFiltEmoji
								|| !(mydanmu.text.toString().contains("[")||filter(mydanmu.text.toString())))
						&& (!isFiltCol || mydanmu.textColor == -1)) {

					// Picks the density slot; with interval 500 and 30 slots, time 12345 gives 24
					// and time 27345 also gives 24, so only the first of the two is kept.
					index =(int)(mydanmu.time/interval % danmuDens);
					if (!denDanmu[index]) {
						 denDanmu[index] = true;
						aftData.add(mydanmu);
					}
				}
			}
			resultData = aftData;
			}else{
				resultData = null;
			}
	    		} 		
            }
			
		}
    }
    
  
}
