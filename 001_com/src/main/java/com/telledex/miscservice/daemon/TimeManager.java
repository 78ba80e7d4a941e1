/*
 * Keeps the device clock in line with a server time endpoint, tracks a seven-day activation flag,
 * and flips a day/night property at 08:00 and 20:00. getInstance builds the singleton together
 * with its Retrofit client. getTime starts a forced TimePicker, and each failed pass queues a
 * non-forced retry with a growing delay. A shared static generation counter, TIMECOUNT, lets a
 * newer chain make older pending retries quit. A successful fetch goes through processTime, which
 * sets the clock and, for a non-activated device, starts the activation timer in activatUser.
 * initBrightChangeAlarm schedules a single static TimerTask that writes the day/night property and
 * reports it to the weakly held service as event 3.
 */
package com.telledex.miscservice.daemon;

import android.os.SystemClock;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.telledex.android.hideapi.SystemProperties;
import com.telledex.miscservice.ExecutorServicePool;
import com.telledex.miscservice.MiscService;
import com.telledex.miscservice.utils.CommonUtils;
import com.telledex.miscservice.utils.MiscServiceLog;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.DeviceUtils;
import com.telledex.utils.NetProfile;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.http.GET;
import retrofit.http.Query;

public class TimeManager {

    private static final String TAG = CommonUtils
            .getTag("TimeManager");
    private static final String ACTIVATED = "activated";
    private static final String UNACTIVATED = "verified";
    private static final long DAY = 24 * 60 * 60 * 1000;
    private static final long DAY_7 = 7 * DAY;
    /**
     * Set once an activation task has been queued, so that activatUser does not queue another from
     * its remaining-time branch.
     */
    private boolean posted = false;
    /**
     * Writes the ACTIVATED value into the user flag property when the seven-day delay ends.
     */
    private Runnable mSetOldUser = new Runnable() {
        @Override
        public void run() {
            SystemProperties.set(SYS_USER_FLAG,
                    ACTIVATED);
        }
    };
    public static final String STATUS_MORNING_EVENING = "sys.day.night";
    public static final String PROP_SYSTIME_SET = "sys.time.changed.already";
    public static final String SYS_USER_FLAG = "ubootenv.var.bdstatus";
    public static final String DEVICE_VERIFY_TIME = "ubootenv.var.verify.time";
    private static TimeManager mTimeManager;
    private static WeakReference<MiscService> mServiceRef;
    /**
     * Retrofit turns this into a blocking GET on the configured host, with the software version
     * name sent as the v query parameter.
     */
    public interface TimeRequest {
        @GET("/tvg/sysTime")
        SysTime getTimeResponse(@Query("v") String versionName);
    }

    private TimeRequest mTimeRequest;

    /**
     * Uses 8-second connect and read timeouts and turns off the client's own retry on connection
     * failure, since TimePicker runs its own attempts and retries.
     */
    private void initTimeRequest() {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(8, TimeUnit.SECONDS);
        client.setReadTimeout(8, TimeUnit.SECONDS);
        client.setRetryOnConnectionFailure(false);
        mTimeRequest = new RestAdapter.Builder()
                .setEndpoint(CommonUtils.LANDEREL_HOST)
                .setClient(new OkClient(client))
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setLog(new MiscServiceLog(TAG)).build()
                .create(TimeRequest.class);
    }

    public static synchronized TimeManager getInstance() {
        if (mTimeManager == null) {
            mTimeManager = new TimeManager();
            mTimeManager.initTimeRequest();
        }
        return mTimeManager;
    }

    /**
     * Returns the current singleton, which is still null if getInstance has not run yet.
     */
    public static synchronized TimeManager setService(MiscService service) {
        mServiceRef = new WeakReference<MiscService>(service);
        return mTimeManager;
    }

    // Public: a Retrofit answer type, which the interface proxy must be able to reach.
    public class SysTime {
        String code;
        Data data;

        class Data {
            long sysTime;
        }
    }

    /**
     * Retry delay in minutes by chain count: up to 10 gives 1, 11 to 15 gives 10, and above 15
     * gives 60. For example, a count of 12 gives a 10-minute delay.
     */
    private int getSpace(int count) {
        int space = 1;
        if (count > 15)
            space =  60;
        else if (count > 10)
            space =  10;
        return space;
    }

    /**
     * Generation counter for the retry chain. It is read and written only under the
     * TimeManager.class lock.
     */
    private static int TIMECOUNT = 0;

    /**
     * Resets the counter to 0 and starts a forced pass immediately. Any pending retry then carries
     * a count that no longer matches, so it exits without fetching.
     */
    public void getTime() {
        synchronized (TimeManager.class) {
            TIMECOUNT = 0;
            ExecutorServicePool.getServicePool().executeTask(
                    new TimePicker(true, TIMECOUNT));
        }
    }

    /**
     * mForce is true for the pass started by getTime and false for scheduled retries, which also
     * carry the chain count they were created with.
     */
    class TimePicker implements Runnable {

        boolean mForce = false;
        int mCount = -1;

        TimePicker(boolean force, int count) {
            mForce = force;
            mCount = count;
        }

        @Override
        public void run() {
            // Retries stop as soon as the system clock is already marked as set.
            if (!mForce) {
                boolean timeSet = DeviceUtils.isTimeSet();
                if (timeSet)
                    return;
            }
            synchronized (TimeManager.class) {
                Log.d(TAG, "TimePicker: "
                        + mForce + ", TIMECOUNT " + TIMECOUNT + ", mCount: " + mCount);
                // A stale non-forced retry returns here. A forced pass instead adopts its own
                // count as the current generation.
                if (mCount != TIMECOUNT) {
                    if (!mForce) {
                        return;
                    }
                    TIMECOUNT = mCount;
                }
            }
            boolean timeSucess = false;
            int count = 3;
            // Up to three attempts with no pause between them. When the network is down an attempt
            // is still used up, only logging the fact.
            for (int i = 0; i < count; i++) {
                boolean netAvaiable = NetProfile.isAvaliable();
                if (netAvaiable) {
                    try {
                        SysTime response = mTimeRequest.getTimeResponse(CommonUtil.getMCSoftwareVersionName(false));
                        if (response != null) {
                            timeSucess = processTime(response);
                            if (timeSucess)
                                break;
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "TimePicker exception: \n"+ CommonUtils.sleepOnDemand(e));
                    }
                } else {
                    Log.d(TAG, "network is not available");
                }
            }
            // Queues the next retry only if this pass still owns the current generation. For
            // example, a pass with count 3 sets the counter to 4 and queues a retry after
            // getSpace(4), which is 1 minute.
            if (!timeSucess && !DeviceUtils.isTimeSet()) {
                synchronized (TimeManager.class) {
                Log.d(TAG, "TIMECOUNT " + TIMECOUNT
                        + ", mCount: " + mCount);
                if (mForce || mCount == TIMECOUNT) {
                    TIMECOUNT = mCount;
                    TIMECOUNT++;
                    // Wrapping back to 16 avoids overflow and keeps the delay at 60 minutes.
                    if (TIMECOUNT == Integer.MAX_VALUE) {
                        TIMECOUNT = 16;
                    }
                    ExecutorServicePool
                            .getServicePool()
                            .executeDelayedTask(
                                    new TimePicker(false, TIMECOUNT),
                                    getSpace(TIMECOUNT), TimeUnit.MINUTES);
                }
                }
            } else {
                Log.d(TAG, "time already picked");
            }
        }
    }

    /**
     * Succeeds only when the response code equals the expected success string. A null code or
     * missing data throws inside the caller's try and counts as a failed attempt.
     */
    private boolean processTime(SysTime response) {
        boolean timePickSuccess = false;
        if (response.code.equals("C000")) {
            timePickSuccess = true;
            long sysTime = response.data.sysTime;
            boolean activated = DeviceUtils.deviceActivated();
            // A non-activated device always takes the server time and starts the activation timer
            // from that time.
            if (!activated) {
                SystemClock.setCurrentTimeMillis(sysTime);
                activatUser(sysTime);
            } else {
                long timeNow = System.currentTimeMillis();
                long timediff = sysTime - timeNow;
                // Corrects the clock only when it is more than 10 s off either way. For example, a
                // server time 15,000 ms ahead gives a diff of 15000 and the clock is set.
                if (timediff > 10000 || timediff < -10000) {
                    Log.d(TAG, "timeNow :" + timeNow
                            + " timediff: " + timediff);
                    SystemClock.setCurrentTimeMillis(sysTime);
                }
            }
        }
        return timePickSuccess;
    }
    
    private long getTimeDiff(long longTime){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(longTime);
        int day = calendar.get(Calendar.DAY_OF_MONTH);  
        long nextTime = timeNextDay(day);
        return nextTime - longTime; 
    }

    /**
     * When a reset is needed and no verify time has been recorded (property missing or 0), the
     * user flag is set back to the UNACTIVATED value.
     */
    public void resetDeviceState() {
        boolean needReset = DeviceUtils.needResetState();
        if (needReset) {
            long activatedTime = SystemProperties.getLong(DEVICE_VERIFY_TIME, 0);
            if (activatedTime == 0)
                SystemProperties.set(SYS_USER_FLAG, UNACTIVATED);
        }
    }
        
    private long timeNextDay(int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, day + 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0); 
        return cal.getTimeInMillis();
    }
    
    /**
     * The first call records the given time as the verify time and queues the flag change seven
     * days later. Later calls compute how much of those seven days is left: none left sets the
     * flag now, otherwise the flag change is queued once for the remainder. For example, a verify
     * time T and a call at T plus 3 days give 345,600,000 ms left.
     */
    public void activatUser(long time) {
        long timeLogger = SystemProperties.getLong(DEVICE_VERIFY_TIME, 0);
        if (timeLogger != 0) {
            long diff =  timeLogger + DAY_7 - time;
            if(diff <= 0) {
                SystemProperties.set(SYS_USER_FLAG, ACTIVATED);
                Log.d(TAG, "already 7 days later");
            } else {
                if(!posted) {
                    synchronized (TimeManager.class) {
                        if (!posted) {
                            ExecutorServicePool.getServicePool().executeDelayedTask(mSetOldUser, diff, TimeUnit.MILLISECONDS);
                            Log.i(TAG, "activte after " + diff/1000 + "s");
                            posted = true;
                        }
                    }
                } else {
                    Log.d(TAG, "activate command has alreay sent");
                }
            }
        } else {
            // The recorded time persists in the system property, so later calls, including after a
            // restart, take the remaining-time branch above.
            SystemProperties.set(DEVICE_VERIFY_TIME, String.valueOf(time));
            synchronized (TimeManager.class) {
                ExecutorServicePool.getServicePool().executeDelayedTask(mSetOldUser, 7 * DAY, TimeUnit.MILLISECONDS);
                Log.d(TAG, "activte after 604800s");
                posted = true;
            }
        }
        return;
    }


    /**
     * Flips the stored state before each write, so it must be built with the state that is current
     * at scheduling time. Each run then publishes the opposite state at the next 08:00 or 20:00
     * boundary.
     */
    public static class TimerTask implements Runnable {
        boolean dayTime = true;

        public TimerTask(boolean day) {
            dayTime = day;
        }

        @Override
        public void run() {
            try {
                dayTime = !dayTime;
                SystemProperties.set(STATUS_MORNING_EVENING, String.valueOf(dayTime));
                if (mServiceRef != null && mServiceRef.get() != null) {
                    mServiceRef.get().onEvents(3,
                            new String[] {String.valueOf(dayTime)});
                }
            } catch (Exception e) {
                Log.d(TAG, "TimerTask exception ", e);
            }
        }
    }

    /**
     * Static and set only once, so a repeat call to initBrightChangeAlarm in the same process
     * schedules nothing more.
     */
    private static TimerTask mTimerTask = null;

    /**
     * Does nothing until the system-time-set property holds a value other than "false" (a missing
     * property reads as "false"). It then works out whether now is between 08:00 and 20:00 today,
     * and how long remains until the next morning and the next evening boundary. It queues the
     * task with the delay to the next boundary and a 12-hour period, and publishes the current
     * state right away.
     */
    public void initBrightChangeAlarm() {
        String timeSet = SystemProperties.get(PROP_SYSTIME_SET, "false");
        Log.d(TAG, "initAlarm timeSet " + timeSet);
        if (timeSet.equals("false")) {
            return;
        }
        if (mTimerTask == null) {
            boolean dayTime = false;
            long morningMillis = 0, eveningmilis = 0;
            
            Calendar cal = Calendar.getInstance();
            long timeNow = cal.getTimeInMillis();
            Calendar cal8am = Calendar.getInstance();
            cal8am.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
            cal8am.set(Calendar.HOUR_OF_DAY, 8);
            cal8am.set(Calendar.MINUTE, 0);
            cal8am.set(Calendar.SECOND, 0);
            cal8am.set(Calendar.MILLISECOND, 0);
            long time8am = cal8am.getTimeInMillis();
            Calendar cal8pm = Calendar.getInstance();
            cal8pm.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH));
            cal8pm.set(Calendar.HOUR_OF_DAY, 20);
            cal8pm.set(Calendar.MINUTE, 0);
            cal8pm.set(Calendar.SECOND, 0);
            cal8pm.set(Calendar.MILLISECOND, 0);

            long time8pm = cal8pm.getTimeInMillis();
            long isEarly8am;
            long isEarly8pm;

            Log.i(TAG, "timeNow [" + timeNow + "] time8am [" + time8am
                    + "] time8pm [ " + time8pm + "]");
            // Signed offsets from today's 08:00 and 20:00, where a negative value means that
            // moment is still ahead.
            isEarly8am = timeNow - time8am;
            isEarly8pm = timeNow - time8pm;
            // Exactly 08:00 counts as day: evening is 12 hours away and the next morning is a full
            // day away.
            if (isEarly8am == 0L) {
                morningMillis = DAY;
                eveningmilis = DAY / 2;
                dayTime = true;
            } else if (isEarly8pm == 0L) {
                morningMillis = DAY / 2;
                eveningmilis = DAY;
            } else if (isEarly8am > 0 && isEarly8pm < 0) {
                morningMillis = DAY - isEarly8am;
                eveningmilis = -isEarly8pm;
                dayTime = true;
            } else {
                // later than 8pm
                if (isEarly8am > 0) {
                    morningMillis = DAY - isEarly8am;
                    eveningmilis = DAY - isEarly8pm;
                } else {
                    // earlier than 8am
                    morningMillis = -isEarly8am;
                    eveningmilis = -isEarly8pm;
                }
            }
            Log.d(TAG, "isDay [" + dayTime + "] morning [" + morningMillis
                    + "] evening [ " + eveningmilis + "]");
            mTimerTask = new TimerTask(dayTime);
            // During the day the first flip is due at evening, and at night it is due at morning.
            long firstPeriod = dayTime ? eveningmilis : morningMillis;
            ExecutorServicePool
                    .getServicePool()
                    .executeFrequently(mTimerTask, firstPeriod, DAY / 2,
                            TimeUnit.MILLISECONDS);
            SystemProperties.set(STATUS_MORNING_EVENING, String.valueOf(dayTime));
            if (mServiceRef != null && mServiceRef.get() != null) {
                mServiceRef.get().onEvents(3,
                        new String[] {String.valueOf(dayTime)});
            }
        }
    }
}
