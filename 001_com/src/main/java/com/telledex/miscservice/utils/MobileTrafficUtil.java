/*
 * Tracks mobile-data usage for the device as a whole and for each connected client, keeps daily
 * and monthly totals in SQLite, and cuts off clients that pass a limit. startMonitor seeds an
 * in-memory list: the first entry is the overall counter, and the rest are clients read from
 * sys.go.* system properties. A Timer then calls taskRun every 10 seconds. Each run clears day or
 * month rows when the date rolls over, turns counter readings into deltas, and adds those deltas
 * to stored rows. blockOrFreeDevice then sends block or release commands over a local socket, and
 * the Callback hears about crossed or changed thresholds.
 */
package com.telledex.miscservice.utils;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.TrafficStats;
import android.os.SystemClock;
import android.util.Log;

import com.telledex.android.hideapi.SystemProperties;
import com.telledex.miscservice.BootCompleteReceiver;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.RK4GUtils;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 该类使用3个数据库表
 * 1.time 表,记录最近一次统计时间(name为"last"), 与清除记录的时间(name="clear")
 * 2.sim 表,记录sim的imsi(从系统属性sys.sim.imsi获得)
 * 3.traffic 表,记录
 * (1) 每个设备的每天每月的流量统计以及流量阈值
 * (2) 总流量的每天每月的统计与阈值
 * (3) 总流量的rx/tx 方向的统计
 */
public final class MobileTrafficUtil {
	
	public static String TAG = CommonUtils.getTag("MobileTrafficUtil");
	
	/**
	 * Period kinds, stored in the type column; each MAC has at most one row per kind because (mac,
	 * type) is the primary key.
	 */
	public static final int TYPE_DAY=0;
	public static final int TYPE_MONTH = 1;
	
	/**
	 * Pseudo-MAC for the overall counter; its top 16 bits are set, which no value that fits in 48
	 * bits has, so macToStr rejects it and it is never blocked.
	 */
	public static final long ALL=0xffff000000000000L;
	
	private static final String ALL_NAME ="all";
	
	private static final int LTE_MODE=2;
	
	/**
	 * Read timeout in milliseconds for the reply to a block command.
	 */
	private static final int SOCKET_TIMEOUT=1000*2;
	
	// 默认值定义
	
	private static final long GB = 1024*1024*1024;
	/**
	 * Whole-device defaults apply only as alarms; block stays unset for the overall row.
	 */
	private static final long ALL_DAY_ALARM_DEFAULT = GB;
	
	private static final long ALL_MONTH_ALARM_DEFAULT =  10*GB;
	
	/**
	 * Client block defaults are stored negative, so overBlock treats them as off until
	 * setThreshold writes a value of zero or more.
	 */
	private static final long DEVICE_DAY_BLOCK_DEFAULT = -GB;
	
	private static final long DEVICE_MONTH_BLOCK_DEFAULT =-10*GB;
	
	
	/**
	 * Set by setThresholdCallback; may stay null, so every use checks for null first.
	 */
	private Callback mCallback;
	
	public interface Callback{
		/** 达到阈值 */
		void meetThreshold(int which,TrafficInfo in);
		
		/** 阈值改变 */
		void changeThreshold(int which,TrafficInfo in);
		
		/** 数据更新 */
		void dataRefresh();
		
		/**
		 * Bit flags combined into the which argument, e.g. both thresholds crossed gives 0x1 | 0x2
		 * = FLAG_ALL.
		 */
		public static final int FLAG_ALARM =0x1;
		public static final int FLAG_BLOCK =0x2;
		public static final int FLAG_ALL =0x3;
	}
		

	/**
	 * In-memory snapshot of one counter between timer ticks: last* holds the previous raw reading,
	 * and delta* holds the growth since then.
	 */
	private static final class DeviceInfo{
		long mac;
		String ip;
		String name;
		long lastRxTx;
		long deltaRxTx;
		
		// 增加记录总流量的rx和tx方向
		long lastRx;
		long deltaRx;
		long lastTx;
		long deltaTx;
		
		@Override
		public String toString(){
			return "[DI mac:"+Long.toHexString(mac)+",ip:"+ip+",name:"+name
					+",lastRxTx:"+lastRxTx+",deltaRxTx:"+deltaRxTx
					+"]";
		}
	}
	
	/**
	 * One database row: the usage of one MAC for one period, with its thresholds and, for the
	 * overall row only, the rx/tx split.
	 */
	public static final class TrafficInfo{
		public long mac=-1;
		public int type=-1;
		public String name=null;
		/**
		 * Long.MIN_VALUE marks a threshold that was never set; thresStr prints it as "-0".
		 */
		public long alarm = Long.MIN_VALUE;
		public long block = Long.MIN_VALUE;
		public long value=0;
		
		// 保存总流量下进出的流量
		public long tx=0;		
		public long rx=0;
		
		@Override
		public String toString(){
			return "[TI mac:"+Long.toHexString(mac)+",type:"+typeStr(type)
					+",name:"+name+",alarm:"+thresStr(alarm)
					+",block:"+thresStr(block)+",value:"+value
					+(mac==ALL?",rx:"+rx+",tx:"+tx:"")
					+"]";
		}
				
		/**
		 * Any negative threshold disables the check, so an unset or negative-default limit never
		 * triggers.
		 */
		public boolean overAlarm(){
			return alarm>=0 && value>=alarm; 
		}
		
		public boolean overBlock(){
			return block>=0 && value>=block;  
		}
	}
	
	public static String typeStr(int type){
		String ret="unknown";
		switch (type) {
		case TYPE_DAY:
			ret="day";
			break;
		case TYPE_MONTH:
			ret="month";
			break;
		}
		return ret;
	}

	private static MobileTrafficUtil sInstance;
	
	/**
	 * Timer period in milliseconds.
	 */
	private static final int MONITOR_INTERVAL = 1000*10;
	
	/**
	 * Lazily created singleton; the constructor opens the database and talks to the block socket,
	 * so the first call is not cheap.
	 */
	public static synchronized MobileTrafficUtil getInstance(){
		if(sInstance==null){  
			sInstance = new MobileTrafficUtil();
		}
		return sInstance;
	}
		
	private Timer mRecordMobileTimer;
	private TimerTask mRecordMobileTrafficTask;
	
	/**
	 * False until taskRun completes once after startMonitor, and reset by stopMonitor; the first
	 * completed run always fires dataRefresh.
	 */
	private boolean mIsWorking=false;
	
	private List<DeviceInfo> mDevices;
	
	private MyDataBaseHelper mDBHelper;

	
	/**
	 * MACs for which a block command was acknowledged; blockOrFreeDevice consults it so a command
	 * is sent only when the state changes.
	 */
	private HashSet<Long> mBlockMac;
	
	/**
	 * At startup, reapplies the stored block state. Clients with any row over block are blocked,
	 * clients with no such row are released, and the overall row is skipped.
	 */
	private MobileTrafficUtil(){
		mDBHelper = new MyDataBaseHelper(ContextUtil.getContext());

		// 启动时检查一遍阻断规则
		synchronized(this){
			mBlockMac=new HashSet<Long>();
			HashSet<Long> freeMac= new HashSet<Long>();
			List<TrafficInfo> list=mDBHelper.loadTrafficInfo(null, null);
			// 先加入阻断表
			for(TrafficInfo ti:list){
				if(ti.mac!=ALL && ti.overBlock()){
					mBlockMac.add(ti.mac);
				}
			}
			// 再把不在阻断表里的加入到放行表
			for(TrafficInfo ti:list){
				if(ti.mac!=ALL && !mBlockMac.contains(ti.mac)){
					freeMac.add(ti.mac);
				}
			}
			// 阻断失败的从阻断表中移除
			Iterator<Long> iter=mBlockMac.iterator();
			while(iter.hasNext()){
				Long mac = iter.next();
				if(!ctrlBlockTraffic(mac, true)){
					iter.remove();
				}  
				
			}
			// 放行表中的规则如果是阻断状态的,释放
			for(Long fmac:freeMac){
				ctrlBlockTraffic(fmac, false);
			}
		}
		
		 
		// SIM checks run only when the result broadcast arrives; the sticky check broadcast sent
		// below asks for it.
		BroadcastReceiver receiver = new BootCompleteReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG,"operdata broadcast received");			 
				updateSim();
			}};
			
		ContextUtil.getContext().registerReceiver(receiver, new IntentFilter("com.tvguor.telephony.operdata.result"));
		ContextUtil.getContext().sendStickyBroadcast(new Intent("com.tvguor.telephony.operdata.check"));
	}
	
	/**
	 * Records start over when a new SIM appears. Both periods are cleared and the new IMSI is
	 * stored, e.g. a stored IMSI of "" on a fresh database differs from any non-empty IMSI read
	 * here.
	 */
	private synchronized void updateSim(){
		// 先检查sim是否存在
		if("present".equals(SystemProperties.get("sys.sim.status"))){
			String imsi = SystemProperties.get("sys.sim.imsi");
			Log.d(TAG,"imsi got: "+imsi);
			String lastImsi = mDBHelper.loadSim();
			// An empty IMSI is ignored, so a card that reports no IMSI leaves the records as they
			// are.
			if(!imsi.isEmpty() && !imsi.equals(lastImsi)){
				// 更新一下sim表
				Log.d(TAG,"imsi changed! clear record. old: "+lastImsi);
				clearRecord(TYPE_MONTH);
				clearRecord(TYPE_DAY);
				mDBHelper.saveSim(imsi);
			}
		}
	}

	/**
	 * Resets the in-memory baselines, so usage from before this call is never counted; index 0
	 * always holds the overall entry.
	 */
	public synchronized void startMonitor(){
		mIsWorking=false;
		// 初始化 mDevices
		mDevices = new ArrayList<DeviceInfo>();
		DeviceInfo tmpInfo=new DeviceInfo();
		tmpInfo.mac = ALL;
		tmpInfo.name = ALL_NAME;
		tmpInfo.lastRxTx =  TrafficStats.getMobileRxBytes()+TrafficStats.getMobileTxBytes();
		tmpInfo.deltaRxTx = 0;
		
		// 增加rx和tx方向的流量统计
		tmpInfo.lastTx = TrafficStats.getMobileTxBytes();
		tmpInfo.deltaTx = 0;
		
		tmpInfo.lastRx = TrafficStats.getMobileRxBytes();
		tmpInfo.deltaRx = 0;
		
		mDevices.add(0, tmpInfo);
		Log.d(TAG,"add "+tmpInfo);
		
		// Clients are listed as indexed properties 0..sys.go.connected-1, each with mac, ip, name
		// and a cumulative byte count in val.
		int size= SystemProperties.getInt("sys.go.connected", 0);
		for(int i=0;i<size;i++){
			DeviceInfo tmpInfo1=new DeviceInfo();
			tmpInfo1.mac=SystemProperties.getLong("sys.go.mac.".concat(Integer.toString(i)),0);
			tmpInfo1.ip=SystemProperties.get("sys.go.ip.".concat(Integer.toString(i)),null);
			tmpInfo1.name=SystemProperties.get("sys.go.name.".concat(Integer.toString(i)),null);
			tmpInfo1.lastRxTx=SystemProperties.getLong("sys.go.val.".concat(Integer.toString(i)),0);
			tmpInfo1.deltaRxTx=0;
			mDevices.add(i+1, tmpInfo1);
			Log.d(TAG,"add "+tmpInfo1);
		}
		
		// 启动定时查询
		mRecordMobileTrafficTask = new TimerTask() {
			@Override
			public void run() {
				// 一直定时查询下去
				taskRun();
			}
		};
            //支持移动流量才启动定时器
            if (mRecordMobileTimer == null && LandeRelFeatureUtils.getInstance().isMobileDataSupported()) {
                // The timer is created only when none exists; stopMonitor nulls it, because a
                // cancelled Timer cannot be scheduled again.
                mRecordMobileTimer = new Timer();
                mRecordMobileTimer.schedule(mRecordMobileTrafficTask, 0,
                        MONITOR_INTERVAL);
		}
	}
	
	/**
	 * One monitoring cycle, run on the Timer thread under the instance lock.
	 */
	private synchronized void taskRun() {
		Log.d(TAG, "update mobile traffic info start...");
		long cost = SystemClock.uptimeMillis();
		
		// 更新日期
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		Log.d(TAG, "current date: " + year + "-" + month + "-" + day);
		// A year before 2018 means the clock is not yet set; the run returns early, and the
		// baselines are left alone so the traffic is counted on the next valid run.
		if(year<2018){
			Log.d(TAG, "time synchronize failed. abort");
			return;
		}

		// On a new database, the stored "last" time is 0, so the year never matches and the first
		// valid run clears both periods.
		int[] date = loadLastDate();
		Log.d(TAG, "last date: " + (date[0]) + "-" + (date[1]) + "-" + (date[2]));
		boolean valueClean = false;
		// A month change also clears day rows, since the day may match by chance, e.g. going from
		// 3-15 to 4-15.
		if (year != date[0] || month != date[1]) {
			// 月份变了,全部记录都要清除

			clearRecord(TYPE_MONTH);
			clearRecord(TYPE_DAY);
			valueClean = true;
		} else if (day != date[2]) {
			// 日期变了,每日记录需要清除
			clearRecord(TYPE_DAY);
			valueClean = true;
		}
		
            DeviceInfo tmpInfo;
            long tmpRx, tmpTx, tmpRxTx;
            // 更新总流量情况
            StringBuilder sb = new StringBuilder();
            // Delta is the growth since the previous tick, e.g. a last total of 1000 and a reading
            // of 1500 add 500 bytes to the stored value.
            tmpInfo = mDevices.get(0);
            tmpRx = TrafficStats.getMobileRxBytes();
            tmpTx = TrafficStats.getMobileTxBytes();
            tmpRxTx = tmpRx + tmpTx;
            sb.append("update ").append(tmpInfo);
            tmpInfo. deltaRxTx = tmpRxTx - tmpInfo.lastRxTx;
            sb.append(", deltaRxTx to ").append(tmpInfo.deltaRxTx);
            tmpInfo.lastRxTx = tmpRxTx;
            sb.append(", lastRxTx to ").append(tmpRxTx);

            tmpInfo.deltaRx = tmpRx-tmpInfo.lastRx;
            sb.append(", deltaRx to ").append(tmpInfo.deltaRx);
            tmpInfo.lastRx = tmpRx;
            sb.append(", lastRx to ").append(tmpRx);

            tmpInfo.deltaTx = tmpTx-tmpInfo.lastTx;
            sb.append(", deltaTx to ").append(tmpInfo.deltaTx);
            tmpInfo.lastTx = tmpTx;
            sb.append(", lastTx to ").append(tmpTx);

			Log.d(TAG, "all mobile traffic delta: " + tmpInfo.deltaRxTx / 1024 + " KB");
			Log.d(TAG, sb.toString());

            // 更新已有设备流量
            int size = mDevices.size() - 1;
            // The loop below runs over the entries that existed before this tick; clients found
            // later are appended after it.
            int newSize = SystemProperties.getInt("sys.go.connected", 0);
            for (int i = 0; i < size; i++) {
                sb = new StringBuilder();
                tmpInfo = mDevices.get(i + 1);
                int idx = findConnectedIndex(tmpInfo.mac, newSize);
                // A client that is no longer listed keeps its old reading, so its delta is 0 until
                // it shows up again.
                tmpRxTx = idx < 0 ? tmpInfo.lastRxTx
                        : SystemProperties.getLong("sys.go.val.".concat(Integer.toString(idx)), 0);
                sb.append("update ").append(tmpInfo);
                tmpInfo.deltaRxTx = tmpRxTx - tmpInfo.lastRxTx;
                sb.append(", deltaRxTx to ").append(tmpInfo.deltaRxTx);
                tmpInfo.lastRxTx = tmpRxTx;
                sb.append(", lastRxTx to ").append(tmpRxTx);
                Log.d(TAG, sb.toString());
            }

            // 从当前接口统计中更新新增设备
            for (int i = 0; i < newSize; i++) {
                // Clients that are already tracked are skipped by MAC.
                long mac = SystemProperties.getLong("sys.go.mac." + Integer.toString(i), 0);
                if (containsDevice(mac)) {
                    continue;
                }
                tmpInfo = new DeviceInfo();
                tmpInfo.mac = mac;
                tmpInfo.ip = SystemProperties.get("sys.go.ip." + Integer.toString(i), null);
                tmpInfo.name = SystemProperties.get("sys.go.name." + Integer.toString(i), null);
                tmpInfo.lastRxTx = SystemProperties.getLong("sys.go.val." + Integer.toString(i), 0);
                // A newly seen client is charged its whole current counter at once, e.g. val 2048
                // adds 2048 bytes this tick.
                tmpInfo.deltaRxTx = tmpInfo.lastRxTx;
                mDevices.add(tmpInfo);
                Log.d(TAG, "add " + tmpInfo);
            }

            // Outside LTE mode no usage is recorded, and every blocked client is released.
            if (RK4GUtils.isInLTEMode()) {
                Log.d(TAG, "in mobile mode. update record");
                updateRecord(mDevices);
            } else {
                Log.d(TAG, "not in mobile mode. free block");
                for (DeviceInfo di : mDevices) {
                    blockOrFreeDevice(di.mac, false);
                }
            }

            // "last" is written only when a rollover was handled, so it holds the date the current
            // day and month rows belong to.
            if (valueClean) {
                mDBHelper.saveTime("last", calendar.getTimeInMillis());
            }
            if (valueClean || !mIsWorking) {
                if (mCallback != null) {
                    mCallback.dataRefresh();
                }
            }

            mIsWorking = true;

		cost = SystemClock.uptimeMillis()-cost;
		Log.d(TAG, "update mobile traffic info done, cost: "+cost);
	}
	
	/**
	 * A client stays blocked while either its day or its month row is over block.
	 */
	private void updateRecord(List<DeviceInfo> mDevices){
		for(DeviceInfo di:mDevices){
			boolean dayBlock = updateRecordOfDevice(di,TYPE_DAY);
			boolean monthBlock = updateRecordOfDevice(di,TYPE_MONTH);
			blockOrFreeDevice(di.mac, dayBlock||monthBlock);
		}
	}
	
	/**
	 * Adds the tick's delta to the (mac, type) row, or creates the row with default thresholds,
	 * then saves it. Returns true only when an existing row is now over block.
	 */
	private synchronized boolean updateRecordOfDevice(DeviceInfo di,int type){
		Log.d(TAG,"update "+di+" "+typeStr(type)+" record");
		TrafficInfo ti;
		boolean block=false;
		List<TrafficInfo> ret=mDBHelper.loadTrafficInfo(di.mac, type);
			// loadTrafficInfo filters on both MAC and type, so at most one row comes back.
			if(ret.size()!=0){
				ti=ret.get(0);
				StringBuilder sb= new StringBuilder();
				long oldValue=ti.value;
				sb.append("update ").append(ti).append(", value plus ").append(di.deltaRxTx);
				// oldValue is kept so that notifyMeetCallbackIfNeed reports only the tick that
				// crosses a threshold.
				ti.value+=di.deltaRxTx;
				sb.append(" to ").append(ti.value);

				// 如果是总流量, 顺便把各个方向的统计也更新
				if(ALL==di.mac){
					sb.append(", rx plus ").append(di.deltaRx);
					ti.rx += di.deltaRx;
					sb.append(" to ").append(ti.rx);
					
					sb.append(", tx plus ").append(di.deltaTx);
					ti.tx += di.deltaTx;
					sb.append(" to ").append(ti.tx);
				}
				
				Log.d(TAG,sb.toString());
				block=ti.overBlock();
				
				notifyMeetCallbackIfNeed(ti.alarm, ti.block, oldValue, ti);
			}else{
				// A new row starts from this tick's delta and never fires meetThreshold on the
				// tick it is created.
				ti=new TrafficInfo();
				ti.mac=di.mac;
				ti.type=type;
				ti.name=di.name;
				ti.value=di.deltaRxTx;
				
				if(ALL==di.mac){
					ti.rx = di.deltaRx;
					ti.tx = di.deltaTx;
				}
				
				/*默认阈值*/
				if(ti.mac==ALL){
					// Defaults: the overall row gets alarms of 1 GB per day and 10 GB per month,
					// and client rows get disabled negative blocks of the same sizes.
					switch (ti.type) {
					case TYPE_DAY:
						ti.alarm = ALL_DAY_ALARM_DEFAULT;
						break;
					case TYPE_MONTH:
						ti.alarm = ALL_MONTH_ALARM_DEFAULT;
						break;
					}
				}else{
					switch (ti.type) {
					case TYPE_DAY:
						ti.block = DEVICE_DAY_BLOCK_DEFAULT;
						break;
					case TYPE_MONTH:
						ti.block = DEVICE_MONTH_BLOCK_DEFAULT;
						break;
					}
				}
				
				Log.d(TAG,"add "+ti);
			}
			mDBHelper.saveTrafficInfo(ti);

		return block;
	}
	
	/**
	 * Returns the property index whose mac matches, or -1 when the client is not among the first
	 * count entries.
	 */
	private int findConnectedIndex(long mac, int count){
		for(int i=0;i<count;i++){
			if(SystemProperties.getLong("sys.go.mac.".concat(Integer.toString(i)),0)==mac){
				return i;
			}
		}
		return -1;
	}
	
	private boolean containsDevice(long mac){
		for(DeviceInfo di:mDevices){
			if(di.mac==mac){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Thresholds survive a clear; only the counters are reset, as clearTrafficInfoByType shows.
	 */
	private void clearRecord(int type){
		Log.d(TAG,"clear records of "+typeStr(type));
		mDBHelper.clearTrafficInfoByType(type);
	}
	
	/**
	 * Returns {year, month 1-12, day}; a stored 0 gives the 1970 epoch date in the local zone.
	 */
	private int[] loadLastDate(){
		long time=mDBHelper.loadTime("last");
		Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        int[] ret = {c.get(Calendar.YEAR),c.get(Calendar.MONTH) + 1,c.get(Calendar.DAY_OF_MONTH)};
        return ret;
	}
	
	private boolean isLteMode(){
		int opermode = SystemProperties.getInt("persist.sys.landerel.opermode", RK4GUtils.getDefaultOperationMode());
		return (LTE_MODE==opermode);
	}
	
	public synchronized void stopMonitor(){
		if (mRecordMobileTimer != null) {
			mRecordMobileTimer.cancel();
			mRecordMobileTimer = null;
		}
		if (mRecordMobileTrafficTask != null) {
			mRecordMobileTrafficTask.cancel();
			mRecordMobileTrafficTask = null;
		}
		
		mIsWorking=false;
	}
	
	public boolean isWorking(){
		Log.d(TAG,"isWorking: "+mIsWorking);
		return mIsWorking;
	}
	
	/**
	 * Only the overall MAC may get a new row here; a client with no row for this type is ignored
	 * without a save or callback.
	 */
	public synchronized void setThreshold(long mac,int type,long alarm,long block){
		List<TrafficInfo> ret=mDBHelper.loadTrafficInfo(mac, null);
		TrafficInfo cti=null;
		for(TrafficInfo ti:ret){
			if(ti.type==type){
				cti=ti;
				break;
			}
		}
		if(cti==null){
			if(mac==ALL){
				cti = new TrafficInfo();
				cti.mac=ALL;
				cti.type=type;
				cti.name=ALL_NAME;
			}else{
				 return;
			}
		}
		Log.d(TAG,"set "+cti+" alarm to "+thresStr(alarm)+", block to "+thresStr(block));
		long oldAlarm = cti.alarm;
		long oldBlock = cti.block;
		cti.alarm=alarm;
		cti.block=block;
		mDBHelper.saveTrafficInfo(cti);
		
		// The block decision checks every loaded row of this MAC; cti is one of those objects when
		// it existed, so the new block value is included.
		boolean b = false;
		for(TrafficInfo ti:ret){
			if(ti.overBlock()){
				b = true;
				break;
			}
		}
		
		blockOrFreeDevice(mac, b);
		
		// changeThreshold fires only for fields whose value actually changed.
		int flag = 0;
		if(oldAlarm!=cti.alarm){
			flag |= Callback.FLAG_ALARM;
		}
		if(oldBlock!=cti.block){
			flag |= Callback.FLAG_BLOCK;
		}
		if(flag!=0){
			Log.d(TAG,"change threshold, flag: "+flag);
			if(mCallback!=null){
				mCallback.changeThreshold(flag, cti);
			}
		}
		
		// 看看是否已经超过阈值
		notifyMeetCallbackIfNeed(oldAlarm,oldBlock,cti.value,cti);
	}
	
	/**
	 * A threshold counts as met only when the value is over it now and was not over it before, or
	 * before it was disabled. For example, with alarm 100, going from 90 to 110 fires, and the
	 * next tick, from 110 to 120, does not.
	 */
	private void notifyMeetCallbackIfNeed(long oldAlarm,long oldBlock,long oldValue,TrafficInfo info){
		boolean meetAlarm=(oldAlarm < 0 || oldValue<oldAlarm) && info.overAlarm();
		boolean meetBlock=(oldBlock < 0 || oldValue<oldBlock) && info.overBlock();
		int flag = 0;
		if(meetAlarm){
			flag |= Callback.FLAG_ALARM;
		}
		if(meetBlock){
			flag|=Callback.FLAG_BLOCK;
		}
		if(flag!=0){
			Log.d(TAG,"meet threshold, flag: "+flag);
			if(mCallback!=null){
				mCallback.meetThreshold(flag, info);
			}
		}
	}
	
	public void setThresholdCallback(Callback callback){
		mCallback=callback;
	}
	
	public List<TrafficInfo> getTrafficInfo(Long mac,Integer type){
		return mDBHelper.loadTrafficInfo(mac, type);
	}
	
	public synchronized void clearAllRecord(){
		clearRecord(TYPE_MONTH);
		clearRecord(TYPE_DAY);
		mDBHelper.saveTime("clear", Calendar.getInstance().getTimeInMillis());
	}
	
	public long getClearAllRecordTime(){
		return mDBHelper.loadTime("clear");
	}
	
	/**
	 * Formats the low 48 bits as six colon-separated hex pairs, e.g. 0x1a2b3c4d5e becomes
	 * "001a2b3c4d5e", then "00:1a:2b:3c:4d:5e"; the overall pseudo-MAC gives null.
	 */
	private String macToStr(long mac){
		if (mac == ALL) return null;
		String str = Long.toHexString(mac);
		if(str.length()<12){
			StringBuilder sb = new StringBuilder();
			int pad = 12 - str.length();
			for(int i=0;i<pad;i++){
				sb.append('0');
			}
			sb.append(str);
			str = sb.toString();
		}else{
			// Longer hex strings keep only their last 12 digits, so the high bits are dropped.
			str = str.substring(str.length()-12);
		}
		
		str = str.substring(0, 2)+":"+str.substring(2, 4)+":"+str.substring(4, 6)
				+":"+str.substring(6, 8)+":"+str.substring(8, 10)+":"+str.substring(10, 12);
		return str;
	}
	
	private synchronized void blockOrFreeDevice(long mac,boolean block){
		if(mac!=ALL){
			if(block){
				if(!mBlockMac.contains(mac)){
					if(ctrlBlockTraffic(mac, true)){
						mBlockMac.add(mac);
					}
				}
			}else{
				if(mBlockMac.contains(mac)){
					if(ctrlBlockTraffic(mac, false)){
						mBlockMac.remove(mac);
					}
				}
			}
		}
	}
	
	/**
	 * Sends one command per connection and returns true only when the first reply byte is '1'. Any
	 * other byte, an I/O error or the read timeout gives false.
	 */
	private boolean ctrlBlockTraffic(long mac,boolean block){
		String cmd = macToStr(mac);
		if(cmd==null){
			Log.d(TAG,"ctrl block traffic invalid mac");
			return false;
		}
		// The command is "B" to block or "D" to release, followed by the formatted MAC, e.g.
		// "B00:1a:2b:3c:4d:5e".
		cmd = (block?"B":"D")+cmd;
		Log.d(TAG,"ready to ctrl block traffic, cmd: "+cmd);
		
		LocalSocket socket = null;
		byte[] ret =new byte[1];
		try {
			socket = new LocalSocket();
			// Connects to a named socket in the abstract namespace, so no filesystem path is
			// involved.
			LocalSocketAddress addr = new LocalSocketAddress("IFTOP", LocalSocketAddress.Namespace.ABSTRACT);
			socket.connect(addr);
			socket.setSoTimeout(SOCKET_TIMEOUT);
			
			OutputStream os = socket.getOutputStream();
			InputStream is = socket.getInputStream();
			os.write(cmd.getBytes());
			// Only one byte is read; a read that ends the stream returns -1, and the untouched
			// zero byte then maps to false.
			int n = is.read(ret);
			os.close();
			is.close();
			if(n == 0){
				Log.d(TAG,"ctrl block traffic finish, no ret");
				return false;
			}
			char c = (char) ret[0];
			Log.d(TAG,"ctrl block traffic finish, ret: "+c);
			return ('1'==c);
		} catch (IOException e) {
			Log.d(TAG,"ctrl block traffic error",e);
		} finally{
			if(socket!=null){
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Turns the unset marker into "-0" for logs, so it is not printed as a huge negative number.
	 */
	private static String thresStr(long thres){
		return thres==Long.MIN_VALUE?"-0":Long.toString(thres);
	}
	
	/**
	 * Inner class, so its methods can use the outer TAG. Columns are read by position, so the
	 * order in onCreate must match loadTrafficInfo.
	 */
	private class MyDataBaseHelper extends SQLiteOpenHelper{
		static final String DB_NAME = "mobiletraffic.db";
		static final int DB_VERSION = 4;
		static final String TABLE_TIME = "time";
		static final String TABLE_SIM = "sim";
		static final String TABLE_TRAFFIC = "traffic";
		static final String COLUMN_MAC = "mac";
		static final String COLUMN_TYPE = "type";
		static final String COLUMN_NAME = "name";
		static final String COLUMN_ALARM = "alarm";
		static final String COLUMN_BLOCK = "block";
		static final String COLUMN_VALUE = "value";
		
		static final String COLUMN_RX = "rx";
		static final String COLUMN_TX = "tx";

		MyDataBaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		/**
		 * Seeds one row each for the "last" and "clear" times at 0, plus one empty SIM row, so the
		 * later updates always have a row to change.
		 */
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE "+TABLE_TIME+" (name INTEGER, value INTEGER)");
			db.execSQL("CREATE TABLE "+TABLE_SIM+" (value TEXT)");
			db.execSQL("CREATE TABLE "+TABLE_TRAFFIC+" ("+COLUMN_MAC+" INTEGER, "+COLUMN_TYPE
					+" INTEGER, "+COLUMN_NAME+" TEXT, "+COLUMN_ALARM+" INTEGER, "+COLUMN_BLOCK
					+" INTEGER, "+COLUMN_VALUE+" INTEGER, "+COLUMN_RX+
                    " INTEGER, "+COLUMN_TX+" INTEGER, PRIMARY KEY ("+COLUMN_MAC+","+COLUMN_TYPE+"))");
			// 一堆初始值
			db.execSQL("INSERT INTO "+TABLE_TIME+" VALUES ('last', 0)");
			db.execSQL("INSERT INTO "+TABLE_TIME+" VALUES ('clear', 0)");
			db.execSQL("INSERT INTO "+TABLE_SIM+" VALUES ('')"); // 没有sim卡，默认为空字符串
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any change of version drops all three tables and recreates them, so all counters and
			// thresholds are lost; a failed drop is only logged.
			if(oldVersion!=DB_VERSION){
				try{
					db.execSQL("DROP TABLE "+TABLE_TRAFFIC);
				}catch(SQLException e){
					Log.d(TAG,e.getMessage());
				}
				try{
					db.execSQL("DROP TABLE "+TABLE_TIME);
				}catch(SQLException e){
					Log.d(TAG,e.getMessage());
				}
				try{
					db.execSQL("DROP TABLE "+TABLE_SIM);
				}catch(SQLException e){
					Log.d(TAG,e.getMessage());
				}

				onCreate(db);
			}
		}

		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onUpgrade(db, oldVersion, newVersion);
        }
		
		/**
		 * Returns the value column of the first matching row, or 0 when none matches.
		 */
		long loadTime(String name){
			SQLiteDatabase db=getReadableDatabase();
			Cursor c = db.query(TABLE_TIME,null ,COLUMN_NAME+"="+"'"+name+"'", null, null, null, null, null);
			long ret=0; 
			while(c.moveToNext()){
				ret=c.getLong(1);
				break;
			}
			c.close();
			return ret;
		}
		
		void saveTime(String name,long time){
			Log.d(TAG,"save "+name+" time: "+time);
			SQLiteDatabase db=getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_VALUE, time);
			db.update(TABLE_TIME,cv, COLUMN_NAME+"="+"'"+name+"'", null);
		}
		
		/**
		 * Reads the single SIM row; saveSim updates every row, so the table keeps one value.
		 */
		String loadSim(){
			SQLiteDatabase db=getReadableDatabase();
			Cursor c = db.query(TABLE_SIM,null, null, null, null, null, null, null);
			String ret="";
			while(c.moveToNext()){
				ret=c.getString(0);
				break;
			}
			c.close();
			return ret;
		}
		
		void saveSim(String sim){
			Log.d(TAG,"save sim: "+sim);
			SQLiteDatabase db=getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_VALUE, sim);
			db.update(TABLE_SIM,cv, null, null);
		}
		
		/**
		 * A null mac or type leaves that filter out; passing both as null returns every row.
		 */
		List<TrafficInfo> loadTrafficInfo(Long mac,Integer type){
			SQLiteDatabase db=getReadableDatabase();
			String selection=null;
			if(mac!=null){
				selection = COLUMN_MAC+"="+mac;
			}
			if(type!=null){
				if(selection!=null){
					selection += (" AND "+COLUMN_TYPE+"="+type);
				}else{
					selection = COLUMN_TYPE+"="+type;
				}
			}
			
			Cursor c = db.query(TABLE_TRAFFIC,null, selection, null, null, null, null, null);
			ArrayList<TrafficInfo> list = new ArrayList<TrafficInfo>();
			while(c.moveToNext()){
				TrafficInfo info = new TrafficInfo();
				info.mac=c.getLong(0);
				info.type=c.getInt(1);
				info.name=c.getString(2);
				info.alarm=c.getLong(3);
				info.block=c.getLong(4);
				info.value=c.getLong(5);
				
				info.rx = c.getLong(6);
				info.tx = c.getLong(7);
				
				list.add(info);
			}
			c.close();
			return list;
		}
		
		void saveTrafficInfo(TrafficInfo info){
			SQLiteDatabase db=getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_MAC, info.mac);
			cv.put(COLUMN_TYPE, info.type);
			cv.put(COLUMN_NAME, info.name);
			cv.put(COLUMN_ALARM, info.alarm);
			cv.put(COLUMN_BLOCK, info.block);
			cv.put(COLUMN_VALUE, info.value);
			
			cv.put(COLUMN_RX, info.rx);
			cv.put(COLUMN_TX, info.tx);			
			
			// replace acts as an upsert on the (mac, type) primary key, so a saved row overwrites
			// any earlier one.
			db.replace(TABLE_TRAFFIC,null, cv);
		}
		
		/**
		 * Removes rows of this type whose alarm and block both equal -1, then zeroes value, rx and
		 * tx on all remaining rows of the type.
		 */
		void clearTrafficInfoByType(int type){
			SQLiteDatabase db=getWritableDatabase();
			
			/*删除阈值均为-1的记录*/
			db.delete(TABLE_TRAFFIC, COLUMN_TYPE+"="+type+" and "+COLUMN_ALARM+"=-1"
					+" and "+COLUMN_BLOCK+"=-1", null);
			
			/*value/rx/tx值全部置0*/
			db.execSQL("UPDATE "+TABLE_TRAFFIC+" SET "+COLUMN_VALUE+"=0, "+COLUMN_RX+"=0, "+COLUMN_TX+"=0 WHERE "+COLUMN_TYPE+"="+type);
		}
	}
}
