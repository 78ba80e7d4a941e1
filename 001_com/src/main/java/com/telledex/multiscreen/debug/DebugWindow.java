/*
 * Builds an on-screen diagnostics overlay of label and value rows, plus a separate small
 * mirror-statistics dialog. Readings reach it in two ways: the QimoDebug listener registered in
 * initWindow wraps each callback into a Message, and show() starts self-rescheduling poll
 * messages; both land in mHandler, the only place that writes to the value views. The static
 * windowState moves between hidden (0), basic (1) and complete (2) only inside the SHOW_/HIDE_
 * handler branches and the startup preference check in initWindow. show() and dismiss() pair up:
 * the first starts the poll loops and QimoDebug, the second removes those loops and stops
 * QimoDebug. showComplete() and dismissComplete() only switch the extended rows between VISIBLE
 * and GONE.
 */
package com.telledex.multiscreen.debug;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.telledex.mediacenter.R;
import com.telledex.multiscreen.pushscreen.PSPPluginManager;
import com.telledex.simpleplayer.SimplePlayer;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.CompatUtils;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.DeviceUtils;
import com.telledex.utils.NetProfile;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.SpeedUtil;
import com.telledex.utils.TraficStatusUtil;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Locale;

public class DebugWindow {

    /**
     * Most rows are a pair of views: a "...Name" view whose label text is set once in initWindow
     * and a matching "...Text" view that only mHandler rewrites. Every view is looked up in
     * initWindow from the debug dialog's window.
     */
    TextView mDownLoadName;

    TextView mDownLoadResultText;

    TextView mUpLoadName;

    TextView mUpLoadResultText;

    TextView mIpName;

    TextView mIpResultText;

    TextView mRssiName;

    TextView mRssiResultText;

    TextView mGatewayName;

    TextView mGatewayResultText;

    TextView mClientName;

    TextView mClientResultText;

    TextView mClientIpName;

    TextView mClientIpResultText;

    TextView mLinkSpeedName;

    TextView mLinkSpeedResultText;

    TextView mEventName;

    TextView mEventInfoText;

    TextView mQimoInfoName;

    TextView mQimoInfoText;
    
    TextView mDalvikMemName;
    
    TextView mDalvikMemText;
    
    TextView mNativeMemName;
    
    TextView mNativeMemText;

    TextView mDeviceMemName;

    TextView mDeviceMemText;

    TextView mVideoBufferName;
    
    TextView mVideoBufferText;
    
    TextView mVideoRateName;
    
    TextView mVideoRateText;
    
    TextView mVideoP2PName;
    
    TextView mVideoP2PText;
    
    TextView mVideoCacheName;
    
    TextView mVideoCacheText;

    TextView mLanderelCalName;

    TextView mLanderelCalText;


    TextView mMirrorRateName;
    TextView mMirrorRateText;

    TextView mMirrorFpsName;
    TextView mMirrorFpsText;
    
    TextView mMirrorResolutionName;
    TextView mMirrorResolutionText;
    
    TextView mDecodeTypeName;
    TextView mDecodeTypeText;

    TextView mPlayerTypeName;
    TextView mPlayerTypeText;

    TextView mQLSAcceName;
    TextView mQLSAcceText;

    TextView mHCDNFileName;
    TextView mHCDNFileText;

    TextView mQiyiPluginVersionName;
    TextView mQiyiPluginVersionText;

    TextView mQiyiPluginMsgName;
    TextView mQiyiPluginMsgText;

    TextView mLandeRelPluginVersionName;
    TextView mLandeRelPluginVersionText;

    TextView mLandeRelPluginMsgName;
    TextView mLandeRelPluginMsgText;
    
    TextView mCpuInfoName;
    TextView mCpuInfoText;
    
    TextView mModelInfoName;
    TextView mModelInfoText;
    
    TextView mCpuLoadName;
    TextView mMainCpuLoadText;
    TextView mCpusLoadText;

    TextView mCacheStatusName;

    TextView mCacheStatusText;

    TextView mTinkerIdName;
    TextView mTinkerIdText;
    
    /**
     * These two value views have no label partner and are filled only by the UPDATE_CPU_INFO
     * branch.
     */
    TextView mChannelText;
    TextView mPackageNameText;

    /**
     * Lives in the mirror dialog's layout, not the main debug dialog, so it shows bitrate and fps
     * while the main overlay is hidden.
     */
    TextView mMirrorInfo;

    TextView mPushScreenPluginVerName;
    TextView mPushScreenPluginVerText;
    TextView mPushScreenPluginMsgName;
    TextView mPushScreenPluginMsgText;

    /**
     * The main overlay dialog that show() and dismiss() open and close; mWindow is its window, and
     * its layout attributes are reset on every show().
     */
    Dialog mDialog;

    Dialog mMirrorDialog;

    Window mWindow;

    Context mContext;

    /**
     * Source of the debug callbacks; initWindow registers the listener on it, and show() and
     * dismiss() call startDebug and stopDebug on it.
     */
    QimoDebug mQimoDebug;

    /**
     * These values are only used as Message.what codes for mHandler, so they must stay distinct
     * from each other and from -1, which the show/hide callbacks send when nothing should change.
     */
    private static final int SHOW_DEBUG = 10;

    private static final int HIDE_DEBUG = 12;

    private static final int SHOW_COMPLETE_DEBUG = 11;

    private static final int HIDE_COMPLETE_DEBUG = 13;

    /**
     * Codes used by the poll loops (RSSI, LINKSPEED, NETWORK_SPEED, IP, MEMINFO, CPU_TEMP,
     * HCDNFILE_STATUS, PLUGIN_VERSION) must stay in sync with the removeMessages calls in
     * dismiss(), or a loop keeps running after the overlay closes.
     */
    private static final int UPDATE_GATEWAY = 0;

    private static final int UPDATE_NETWORK_SPEED = 1;

    private static final int UPDATE_CLIENT = 2;

    private static final int UPDATE_QIMO_INFO = 3;

    private static final int UPDATE_RSSI = 4;

    private static final int UPDATE_LINKSPEED = 5;

    private static final int UPDATE_IP = 6;

    private static final int UPDATE_CLIENT_IP = 7;

    private static final int UPDATE_EVENT = 8;

    private static final int UPDATE_MEMINFO = 9;

    private static final int UPDATE_VIDEO_BUFFER = 14;

    private static final int UPDATE_VIDEO_RATE = 15;
    
    private static final int UPDATE_CPU_TEMP = 16;

    private static final int UPDATE_P2P_UPLOAD = 17;

    private static final int UPDATE_P2P_MEMORY = 18;

    private static final int UPDATE_MIRROR_INFO = 19;

    private static final int SHOW_MIRROR_INFO = 20;

    private static final int DISMISS_MIRROR_INFO = 21;

    private static final int UPDATE_DECODE_TYPE = 22;

    private static final int UPDATE_MIRROR_RESOLUTION = 23;

    private static final int SHOW_QIYIPLUGIN_INFO = 24;

    private static final int UPDATE_HCDNFILE_STATUS = 25;

    private static final int UPDATE_PLAYER_TYPE = 26;

    private static final int UPDATE_CPU_INFO = 27;

    private static final int UPDATE_PLUGIN_VERSION = 28;

    private static final int UPDATE_CPU_LOAD = 29;

    private static final int UPDATE_CACHE_PROGRESS = 30;

    private static final int SHOW_TVGUOPLUGIN_INFO = 31;

    private static final int UPDATE_QLSACCE_STATE = 33;

    private static final int SHOW_TINKER_INFO = 34;

    private static final int SHOW_PUSHSCREENPLUGIN_INFO = 35;

    // 0: hidden, 1: basic debug shown, 2: complete debug shown
    private static int windowState = 0;

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs DebugWindow; all view updates go through here, which lets the listener callbacks
     * be called from other threads. The branches that end with sendEmptyMessageDelayed repeat
     * until dismiss() removes them.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // arg1 holds the listener's long result cast to int; -1 means no reply. Example: 250
            // shows "250 ms" on green, 1500 shows "1500 ms" on yellow.
            if (msg.what == UPDATE_GATEWAY) {
                int result = msg.arg1;
                if (result == -1) {
                    mGatewayResultText.setText("timeout");
                    mGatewayResultText.setBackgroundColor(Color.RED);
                } else {
                    if (result < 1000) {
                        mGatewayResultText.setBackgroundColor(Color.GREEN);
                    } else {
                        mGatewayResultText.setBackgroundColor(Color.YELLOW);
                    }
                    mGatewayResultText.setText(result + " ms");
                }
            } else if (msg.what == UPDATE_NETWORK_SPEED) {
                // Returns the counts gathered since the last setStartTag for the same session key,
                // or null when none are available, which falls to the "timeout" branch.
                long[] traffics = TraficStatusUtil.getInstance().getTraffic("debugwindow_session");
                if (traffics != null) {
                    // Multiplying by 1000 before dividing treats element 0 as milliseconds and
                    // gives bytes per second. Example: [2000, 1048576, 131072] gives 524288 B/s
                    // down, at least 262144, so green.
                    long downLoadSpeed = traffics[1] * 1000 / traffics[0];
                    if (downLoadSpeed >= 256 * 1024) {
                        mDownLoadResultText.setText(SpeedUtil.formatFileSize(downLoadSpeed) + "/s");
                        mDownLoadResultText.setBackgroundColor(Color.GREEN);
                    } else if (downLoadSpeed >= 128 * 1024) {
                        mDownLoadResultText.setText(SpeedUtil.formatFileSize(downLoadSpeed) + "/s");
                        mDownLoadResultText.setBackgroundColor(Color.YELLOW);
                    } else {
                        mDownLoadResultText.setText(SpeedUtil.formatFileSize(downLoadSpeed) + "/s");
                        mDownLoadResultText.setBackgroundColor(Color.RED);
                    }
                    // Upload uses half the download thresholds: 128 KB/s for green and 64 KB/s for
                    // yellow. With the example above, 131072*1000/2000 = 65536 B/s, which reaches
                    // 64*1024 exactly, so yellow.
                    long upLoadSpeed = traffics[2] * 1000 / traffics[0];
                    if (upLoadSpeed >= 128 * 1024) {
                        mUpLoadResultText.setText(SpeedUtil.formatFileSize(upLoadSpeed) + "/s");
                        mUpLoadResultText.setBackgroundColor(Color.GREEN);
                    } else if (upLoadSpeed >= 64 * 1024) {
                        mUpLoadResultText.setText(SpeedUtil.formatFileSize(upLoadSpeed) + "/s");
                        mUpLoadResultText.setBackgroundColor(Color.YELLOW);
                    } else {
                        mUpLoadResultText.setText(SpeedUtil.formatFileSize(upLoadSpeed) + "/s");
                        mUpLoadResultText.setBackgroundColor(Color.RED);
                    }
                } else {
                    mDownLoadResultText.setText("timeout");
                    mDownLoadResultText.setBackgroundColor(Color.RED);
                    mUpLoadResultText.setText("timeout");
                    mUpLoadResultText.setBackgroundColor(Color.RED);
                }
                // Resets the session start so the next reading, two seconds later, covers only the
                // new interval instead of everything since the first call.
                TraficStatusUtil.getInstance().setStartTag("debugwindow_session");
                sendEmptyMessageDelayed(UPDATE_NETWORK_SPEED, 2000);
            } else if (msg.what == UPDATE_CLIENT) {
                // Same rules as the gateway row: -1 shows "timeout" on red, under 1000 ms green,
                // otherwise yellow.
                int result = msg.arg1;
                if (result == -1) {
                    mClientResultText.setText("timeout");
                    mClientResultText.setBackgroundColor(Color.RED);
                } else {
                    if (result < 1000) {
                        mClientResultText.setBackgroundColor(Color.GREEN);
                    } else {
                        mClientResultText.setBackgroundColor(Color.YELLOW);
                    }
                    mClientResultText.setText(result + " ms");
                }
            } else if (msg.what == UPDATE_RSSI) {
                // Polled every 2 s rather than pushed by the listener. Anything below -60 is shown
                // as "N/A" instead of the number; -55 shows "-55 dB" on yellow and -40 or above is
                // green.
                int result = NetProfile.getRssi();
                if (result < -60) {
                    mRssiResultText.setText("N/A");
                    mRssiResultText.setBackgroundColor(Color.RED);
                } else {
                    if (result >= -60 && result < -40) {
                        mRssiResultText.setBackgroundColor(Color.YELLOW);
                    } else if (result >= -40) {
                        mRssiResultText.setBackgroundColor(Color.GREEN);
                    }
                    mRssiResultText.setText(result + " dB");
                }
                sendEmptyMessageDelayed(UPDATE_RSSI, 2000);
            }else if (msg.what == UPDATE_LINKSPEED) {
                // -1 shows "N/A"; above 30 is green and below 30 yellow. A value of exactly 30
                // matches neither branch, so the background keeps whatever color it had before.
                int result = NetProfile.getLinkSpeed();
                if (result == -1) {
                    mLinkSpeedResultText.setText("N/A");
                    mLinkSpeedResultText.setBackgroundColor(Color.RED);
                } else {
                    if (result > 30) {
                        mLinkSpeedResultText.setBackgroundColor(Color.GREEN);
                    } else if (result < 30) {
                        mLinkSpeedResultText.setBackgroundColor(Color.YELLOW);
                    }
                    mLinkSpeedResultText.setText(result +" Mb");
                }
                sendEmptyMessageDelayed(UPDATE_LINKSPEED, 2000);
            } else if (msg.what == UPDATE_QIMO_INFO) {
                // Info lines are only collected in complete mode; in basic mode or hidden they are
                // dropped, not queued.
                if (windowState == 2) {
                	// Time.format with "%H:%M:%S" prefixes each line with the local wall-clock
                	// time, e.g. "14:05:09: " followed by the message.
                	Time t = new Time();
                    t.setToNow(); // 取得系统时间。
                    appendNewCommand(mQimoInfoText, t.format("%H:%M:%S") + ": " +((String) msg.obj));
                }
            } else if (msg.what == UPDATE_EVENT) {
                // Events, like the info lines above, are appended only while the complete overlay
                // is shown.
                if (windowState == 2)
                    appendNewCommand(mEventInfoText, ((String) msg.obj));
            } else if (msg.what == UPDATE_IP) {
                // The value "Guest" hides both the label and the address instead of printing that
                // word.
                String ip = NetProfile.getIp();
                // send message every 5s
                if (!ip.equals("Guest")) {
                    mIpResultText.setText(ip);
                    mIpName.setVisibility(View.VISIBLE);
                } else {
                    mIpResultText.setText("");
                    mIpName.setVisibility(View.INVISIBLE);
                }
                sendEmptyMessageDelayed(UPDATE_IP, 5 * 1000);
            } else if (msg.what == UPDATE_CLIENT_IP) {
                // Pushed once per listener callback and not polled, so the text stays until the
                // next onClientIpResult.
                mClientIpResultText.setText((String) msg.obj);
            }else if (msg.what == UPDATE_MEMINFO) {
                // Used Java heap is total minus free; every figure below is divided by 1024*1024
                // with integer division, so 20.9 MB shows as "20 MB".
                long dalvikMemSize = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024*1024);
                long NativeMemSize = Debug.getNativeHeapAllocatedSize()/ (1024*1024);

                // Reads device-wide memory through ActivityManager.MemoryInfo: availMem is the
                // free amount and totalMem the total, shown as "free MB/total MB" with no color.
                ActivityManager activityManager = (ActivityManager) ContextUtil.getContext().getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                long DeviceMemSize = memoryInfo.totalMem / (1024*1024);
                long DeviceFreeMemSize = memoryInfo.availMem / (1024*1024);

                mDalvikMemText.setText(dalvikMemSize + " MB");
                mNativeMemText.setText(NativeMemSize + " MB");
                mDeviceMemText.setText(DeviceFreeMemSize + "MB/" + DeviceMemSize + " MB");

                QLog.d("Utils-Debug", "dalvikMemSize: " + dalvikMemSize);
                QLog.d("Utils-Debug", "NativeMemSize: " + NativeMemSize);
                QLog.d("Utils-Debug", "DeviceFreeMemSize: " + DeviceFreeMemSize);

                // The heap turns yellow above 20 MB and native memory above 90 MB; for example 21
                // MB heap is yellow and 90 MB native is still green.
                if (dalvikMemSize > 20) {
                    mDalvikMemText.setBackgroundColor(Color.YELLOW);
                } else {
                    mDalvikMemText.setBackgroundColor(Color.GREEN);
                }

                if (NativeMemSize > 90) {
                    mNativeMemText.setBackgroundColor(Color.YELLOW);
                } else {
                    mNativeMemText.setBackgroundColor(Color.GREEN);
                }

                sendEmptyMessageDelayed(UPDATE_MEMINFO, 2000);
            } else if (msg.what == SHOW_DEBUG) {
                // Basic show only works from the hidden state, so a repeated SHOW_DEBUG or one
                // sent while the complete view is up does not start a second set of poll loops.
                if (windowState == 0) {
                    show();
                    windowState = 1;
                }
            } else if (msg.what == HIDE_DEBUG) {
                if (windowState == 1) {
                    dismiss();
                    windowState = 0;
                }
            } else if (msg.what == SHOW_COMPLETE_DEBUG) {
                // From hidden, show() must run first to open the dialog and start polling; from
                // basic or complete, the loops are already running, so only the extra rows are
                // made visible.
                if (windowState == 0)
                    show();
                showComplete();
                windowState = 2;
            } else if (msg.what == HIDE_COMPLETE_DEBUG) {
                // Complete hide only acts in state 2; it collapses the extra rows first so the
                // next basic show opens in the reduced layout, then closes the dialog and stops
                // polling.
                if (windowState == 2) {
                    dismissComplete();
                    dismiss();
                    windowState = 0;
                }
            } else if (msg.what == UPDATE_VIDEO_BUFFER) {
                int result = msg.arg1;
                // Zero or negative seconds always show "0 s" on red; 1 to 20 is yellow and above
                // 20 green, e.g. 25 shows "25 s" green.
                if (result <= 0) {
                    mVideoBufferText.setText("0 s");
                    mVideoBufferText.setBackgroundColor(Color.RED);
                } else {
                    if (result > 20) {
                        mVideoBufferText.setBackgroundColor(Color.GREEN);
                    } else {
                        mVideoBufferText.setBackgroundColor(Color.YELLOW);
                    }
                    mVideoBufferText.setText(result + " s");
                }
            } else if (msg.what == UPDATE_VIDEO_RATE) {
                String result = (String) msg.obj;
                mVideoRateText.setText(result);
            } else if (msg.what == UPDATE_CPU_TEMP) {
                // The temperature is truncated to int before the checks, so 90.9 becomes 90 and is
                // yellow, not red. Above 90 is red, above 60 yellow, else green.
                int cpuTemp = (int) LandeRelFeatureUtils.getInstance().getCPUTemp();
                
                if (cpuTemp > 90)
                    mLanderelCalText.setBackgroundColor(Color.RED);
                else if (cpuTemp > 60)
                    mLanderelCalText.setBackgroundColor(Color.YELLOW);
                else
                    mLanderelCalText.setBackgroundColor(Color.GREEN);
                
                mLanderelCalText.setText(cpuTemp + ".C");

                QLog.d("Utils-Debug", "cpu coreTemperature: " + cpuTemp);

                sendEmptyMessageDelayed(UPDATE_CPU_TEMP, 5000);
            } else if (msg.what == UPDATE_P2P_UPLOAD) {
                // The listener boxes the boolean into msg.obj; true shows the first fixed label on
                // green, false the second on red. The flash-cache row below follows the same
                // pattern.
                boolean isUpload = (Boolean) msg.obj;
                if (isUpload) {
                    mVideoP2PText.setText("开");
                    mVideoP2PText.setBackgroundColor(Color.GREEN);
                } else {
                    mVideoP2PText.setText("关");
                    mVideoP2PText.setBackgroundColor(Color.RED);
                }
            }else if (msg.what == UPDATE_P2P_MEMORY) {
                boolean isUseFlash = (Boolean) msg.obj;
                if (isUseFlash) {
                    mVideoCacheText.setText("开");
                    mVideoCacheText.setBackgroundColor(Color.GREEN);
                } else {
                    mVideoCacheText.setText("关");
                    mVideoCacheText.setBackgroundColor(Color.RED);
                }
            }else if (msg.what == UPDATE_MIRROR_INFO) {
                // arg2 is multiplied by 8 and divided by 1024*1024, so it is treated as bytes per
                // second. Example: 262144 gives 2097152 / 1048576 = 2.00 Mbps.
                int fps = msg.arg1;
                double bitrate = (double) (msg.arg2 * 8) / (1024*1024);
                mMirrorFpsText.setText(String.valueOf(fps));
                mMirrorRateText.setText(String.format("%.2f", bitrate) + " Mbps");
                // The same numbers are written to both the main rows and the compact mirror dialog
                // text, e.g. "2.00Mbps@30fps".
                mMirrorInfo.setText(String.format("%.2f", bitrate) + "Mbps@" + fps + "fps");

            }else if (msg.what == SHOW_MIRROR_INFO) {
                // The mirror dialog is shown and hidden independently of windowState and of the
                // main dialog.
                mMirrorDialog.show();
            }else if (msg.what == DISMISS_MIRROR_INFO) {
                mMirrorDialog.dismiss();
            }else if (msg.what == UPDATE_DECODE_TYPE) {
                String decodeType = (String) msg.obj;
                mDecodeTypeText.setText(decodeType);
            }else if (msg.what == UPDATE_MIRROR_RESOLUTION) {
                mMirrorResolutionText.setText(msg.arg1 + " x " +msg.arg2);
            }else if (msg.what == SHOW_QIYIPLUGIN_INFO) {
                mQiyiPluginMsgText.setText((String)msg.obj);
            }else if (msg.what == SHOW_TVGUOPLUGIN_INFO) {
                mLandeRelPluginMsgText.setText((String)msg.obj);
            }else if (msg.what == SHOW_PUSHSCREENPLUGIN_INFO) {
                mPushScreenPluginMsgText.setText((String)msg.obj);
            } else if (msg.what == UPDATE_HCDNFILE_STATUS) {
                try {
                    // Any exception from the version lookup is swallowed so the loop still
                    // reschedules below; in that case the text keeps its previous value.
                    String HCDNVersion = SimplePlayer.getHCDNVersion();
                    if (!TextUtils.isEmpty(HCDNVersion)) {
                        mHCDNFileText.setBackgroundColor(Color.GREEN);
                        mHCDNFileText.setText(HCDNVersion);
                    } else {
                        mHCDNFileText.setBackgroundColor(Color.RED);
                        mHCDNFileText.setText("未加载");
                    }
                } catch (Exception ex) {
                }

                // Rescheduled every 5 s whether or not the lookup succeeded.
                sendEmptyMessageDelayed(UPDATE_HCDNFILE_STATUS, 5000);
            } else if (msg.what == UPDATE_PLAYER_TYPE) {
                String playerType = (String) msg.obj;
                mPlayerTypeText.setText(playerType);
                // Only these four names get a color; any other string is shown as text with the
                // previous background left in place.
                if ("QiyiPlayerAdapter".equals(playerType)) {
                    mPlayerTypeText.setBackgroundColor(Color.GREEN);
                } else if ("SystemPlayer".equals(playerType)) {
                    mPlayerTypeText.setBackgroundColor(Color.BLUE);
                } else if ("LandeRelPlayer".equals(playerType)) {
                    mPlayerTypeText.setBackgroundColor(Color.CYAN);
                } else if ("QiyiCompatPlayer".equals(playerType)) {
                    mPlayerTypeText.setBackgroundColor(Color.YELLOW);
                }
            } else if (msg.what == UPDATE_CPU_INFO) {
                // Sent once by show() and not rescheduled, since these values are read once per
                // show.
                String cpuInfo = DeviceUtils.getCpuInfo();
                mCpuInfoText.setText(cpuInfo);
                mModelInfoText.setText(Build.MODEL.toUpperCase(Locale.getDefault()));
                mChannelText.setText(CommonUtil.getChannel(mContext));
                mPackageNameText.setText(mContext.getPackageName());

            }else if (msg.what == UPDATE_PLUGIN_VERSION) {
                // Versions of both player plugins and the push-screen plugin are refreshed every
                // 10 s while the overlay is shown.
                String landerelPluginVersion = SimplePlayer.getPluginVersion("LandeRelPlayer");
                mLandeRelPluginVersionText.setText(landerelPluginVersion);
                String qiyiPluginVersion = SimplePlayer.getPluginVersion("QiyiPlayerAdapter");
                mQiyiPluginVersionText.setText(qiyiPluginVersion);
                String pushScreenPluginVer = PSPPluginManager.getInstance().getPluginVersion();
                mPushScreenPluginVerText.setText(pushScreenPluginVer);

                sendEmptyMessageDelayed(UPDATE_PLUGIN_VERSION, 10000);
            } else if (msg.what == UPDATE_CPU_LOAD) {
                // Element 0 is the overall load and drives the color; later elements are listed
                // per core. A null or empty array leaves both rows unchanged.
                float usages[] = (float[]) msg.obj;
                if (usages != null && usages.length > 0) {
                    // "##.#" with HALF_EVEN keeps at most one decimal and drops a trailing zero;
                    // for example 0.4567 becomes "45.7" and 1.0 becomes "100".
                    DecimalFormat df = new DecimalFormat("##.#");
                    df.setRoundingMode(RoundingMode.HALF_EVEN);
                    mMainCpuLoadText.setText(df.format(100 * usages[0]));

                    // The thresholds compare the raw fraction, not the percentage: below 0.4
                    // green, below 0.8 yellow, otherwise red.
                    if (usages[0] < 0.4) {
                        mMainCpuLoadText.setBackgroundColor(Color.GREEN);
                    } else if (usages[0] < 0.8) {
                        mMainCpuLoadText.setBackgroundColor(Color.YELLOW);
                    } else {
                        mMainCpuLoadText.setBackgroundColor(Color.RED);
                    }

                    StringBuilder cpuLoadInfo = new StringBuilder("");
                    int i = 0;
                    // Index 0 is skipped and later entries are numbered from cpu0, so [0.5, 0.3,
                    // 0.7] gives ", cpu0 usage: 30%, cpu1 usage: 70%", including the leading
                    // comma.
                    for (float usage : usages) {
                        if (i != 0) {
                            cpuLoadInfo.append(", cpu").append(i - 1).append(" usage: ").append(df.format(100 * usage)).append("%");
                        }
                        ++i;
                    }

                    mCpusLoadText.setText(cpuLoadInfo.toString());

                }
            } else if (msg.what == UPDATE_CACHE_PROGRESS) {
                // Expects three entries: bytes done, total bytes and minutes remaining.
                long[] lengths = (long[]) msg.obj;

                int progress = 0;
                // A zero total leaves progress at 0 instead of dividing by it. Example: [52428800,
                // 104857600, 3] gives 50%.
                if (lengths[1] != 0) {
                    progress = (int) (lengths[0] * 100 / lengths[1]);
                }

                String timeRemaining = "--";
                // Integer.MAX_VALUE in the third entry marks an unknown time and is shown as "--".
                if (lengths[2] != Integer.MAX_VALUE) {
                    timeRemaining = String.valueOf(lengths[2]);
                }

                // The total is shown in whole MB by integer division, so the example above
                // displays "50%/100MB, 3" followed by the fixed suffix.
                mCacheStatusText.setText(progress +"%/" + lengths[1]/(1024*1024) + "MB, "
                        + timeRemaining + "分钟后完成");
            } else if (msg.what == UPDATE_QLSACCE_STATE) {
                // show() sends this code with no obj, so the state is then read from shared
                // preferences, where only the exact string "true" counts as enabled; listener
                // updates carry the boolean directly.
                boolean isQLSEnable = false;
                if (msg.obj != null) {
                    isQLSEnable = (Boolean) msg.obj;
                } else {
                    isQLSEnable = "true".equals(SharePrefereceUtil.getInstance().getUserQLSAcce());
                }

                if (isQLSEnable) {
                    mQLSAcceText.setText("开");
                    mQLSAcceText.setBackgroundColor(Color.GREEN);
                } else {
                    mQLSAcceText.setText("关");
                    mQLSAcceText.setBackgroundColor(Color.RED);
                }
            } else if (msg.what == SHOW_TINKER_INFO) {
                mTinkerIdText.setText((String)msg.obj);
            }
            
        };
    };

    /**
     * context and debug must be assigned before initWindow(), which inflates views with mContext
     * and registers the listener on mQimoDebug.
     */
    public DebugWindow(Context context, QimoDebug debug) {
        this.mContext = context;
        this.mQimoDebug = debug;
        initWindow();

    }

    /**
     * Builds both dialogs, looks up every view, sets the fixed labels and registers the QimoDebug
     * listener. It leaves the main dialog closed unless the saved debug-window switch is on.
     */
    private void initWindow() {
        View view = View.inflate(mContext, R.layout.window_debug, null);
        Drawable backgroundPic;
        // The background is opaque on devices for which DeviceUtils.isCMCCThemeDevice() returns
        // true, and an alpha-164 black otherwise.
        if (DeviceUtils.isCMCCThemeDevice()) {
            backgroundPic = new ColorDrawable(Color.argb(255, 41, 45, 44));
        } else {
            backgroundPic = new ColorDrawable(Color.argb(164, 0, 0, 0));
        }
        CompatUtils.setBackgroundCompat(view, backgroundPic);
        mDialog = new Dialog(mContext, R.style.music_dialog);
        mDialog.setContentView(view);

        mWindow = mDialog.getWindow();
        // TYPE_SYSTEM_OVERLAY lets the dialog be shown from a non-activity context, above other
        // windows.
        mWindow.setType(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);
        // Each lookup casts to TextView, so every id used here must be a TextView in window_debug.
        mDownLoadName = (TextView) mWindow.findViewById(R.id.idDebugDownloadName);
        mDownLoadResultText = (TextView) mWindow.findViewById(R.id.idDebugDownloadResultText);
        mUpLoadName = (TextView) mWindow.findViewById(R.id.idDebugUploadName);
        mUpLoadResultText = (TextView) mWindow.findViewById(R.id.idDebugUploadResultText);
        mIpName = (TextView) mWindow.findViewById(R.id.idDebugIpName);
        mIpResultText = (TextView) mWindow.findViewById(R.id.idDebugIpResultText);
        mRssiName = (TextView) mWindow.findViewById(R.id.idDebugRssiName);
        mRssiResultText = (TextView) mWindow.findViewById(R.id.idDebugRssiResultText);
        mGatewayName = (TextView) mWindow.findViewById(R.id.idDebugGatewayName);
        mGatewayResultText = (TextView) mWindow.findViewById(R.id.idDebugGatewayResultText);
        mClientName = (TextView) mWindow.findViewById(R.id.idDebugClientName);
        mClientResultText = (TextView) mWindow.findViewById(R.id.idDebugClientResultText);
        mClientIpName = (TextView) mWindow.findViewById(R.id.idDebugClientIpName);
        mClientIpResultText = (TextView) mWindow.findViewById(R.id.idDebugClientIpResultText);
        mLinkSpeedName = (TextView) mWindow.findViewById(R.id.idDebugLinkSpeedName);
        mLinkSpeedResultText = (TextView) mWindow.findViewById(R.id.idDebugLinkSpeedResultText);
        mEventName = (TextView) mWindow.findViewById(R.id.idDebugEventName);
        mEventInfoText = (TextView) mWindow.findViewById(R.id.idDebugEventinfo);
        mQimoInfoName = (TextView) mWindow.findViewById(R.id.idDebugQimoName);
        mQimoInfoText = (TextView) mWindow.findViewById(R.id.idDebugQimoInfo);
        
        mDalvikMemName = (TextView) mWindow.findViewById(R.id.idDalvikMemName);
        mDalvikMemText = (TextView) mWindow.findViewById(R.id.idDalvikMemResultText);
        
        mNativeMemName = (TextView) mWindow.findViewById(R.id.idNativeMemName);
        mNativeMemText = (TextView) mWindow.findViewById(R.id.idNativeMemResultText);

        mDeviceMemName = (TextView) mWindow.findViewById(R.id.idDeviceMemName);
        mDeviceMemText = (TextView) mWindow.findViewById(R.id.idDeviceMemResultText);

        mVideoBufferName = (TextView) mWindow.findViewById(R.id.idVideoBufferName);
        mVideoBufferText = (TextView) mWindow.findViewById(R.id.idVideoBufferText);

        mVideoRateName = (TextView) mWindow.findViewById(R.id.idVideoRateName);
        mVideoRateText = (TextView) mWindow.findViewById(R.id.idVideoRateText);

        mVideoP2PName = (TextView) mWindow.findViewById(R.id.idVideoP2PName);
        mVideoP2PText = (TextView) mWindow.findViewById(R.id.idVideoP2PText);
        
        mVideoCacheName = (TextView) mWindow.findViewById(R.id.idVideoCacheName);
        mVideoCacheText = (TextView) mWindow.findViewById(R.id.idVideoCacheText);

        mLanderelCalName = (TextView) mWindow.findViewById(R.id.idLanderelCalName);
        mLanderelCalText = (TextView) mWindow.findViewById(R.id.idLanderelCalText);


        mMirrorRateName = (TextView) mWindow.findViewById(R.id.idMirrorRateName);
        mMirrorRateText = (TextView) mWindow.findViewById(R.id.idMirrorRateText);

        mMirrorFpsName = (TextView) mWindow.findViewById(R.id.idMirrorFpsName);
        mMirrorFpsText = (TextView) mWindow.findViewById(R.id.idMirrorFpsText);

        mMirrorResolutionName = (TextView) mWindow.findViewById(R.id.idMirrorResolutionName);
        mMirrorResolutionText = (TextView) mWindow.findViewById(R.id.idMirrorResolutionText);

        mDecodeTypeName = (TextView) mWindow.findViewById(R.id.idDecodeTypeName);
        mDecodeTypeText = (TextView) mWindow.findViewById(R.id.idDecodeTypeText);

        mPlayerTypeName = (TextView) mWindow.findViewById(R.id.idPlayerTypeName);
        mPlayerTypeText = (TextView) mWindow.findViewById(R.id.idPlayerTypeText);

        mQLSAcceName = (TextView) mWindow.findViewById(R.id.idQLSAcceName);
        mQLSAcceText = (TextView) mWindow.findViewById(R.id.idQLSAcceText);

        mHCDNFileName = (TextView) mWindow.findViewById(R.id.idHCDNFileName);
        mHCDNFileText = (TextView) mWindow.findViewById(R.id.idHCDNFileText);

        mQiyiPluginVersionName = (TextView) mWindow.findViewById(R.id.idQiyiPluginVersionName);
        mQiyiPluginVersionText = (TextView) mWindow.findViewById(R.id.idQiyiPluginVersionText);

        mQiyiPluginMsgName = (TextView) mWindow.findViewById(R.id.idQiyiPluginMsgName);
        mQiyiPluginMsgText = (TextView) mWindow.findViewById(R.id.idQiyiPluginMsgText);

        mLandeRelPluginVersionName = (TextView) mWindow.findViewById(R.id.idLandeRelPluginVersionName);
        mLandeRelPluginVersionText = (TextView) mWindow.findViewById(R.id.idLandeRelPluginVersionText);

        mLandeRelPluginMsgName = (TextView) mWindow.findViewById(R.id.idLandeRelPluginMsgName);
        mLandeRelPluginMsgText = (TextView) mWindow.findViewById(R.id.idLandeRelPluginMsgText);
        
        mPushScreenPluginVerName = (TextView) mWindow.findViewById(R.id.idPushScreenPluginVerName);
        mPushScreenPluginVerText = (TextView) mWindow.findViewById(R.id.idPushScreenPluginVerText);
        
        mPushScreenPluginMsgName = (TextView) mWindow.findViewById(R.id.idPushScreenPluginMsgName);
        mPushScreenPluginMsgText = (TextView) mWindow.findViewById(R.id.idPushScreenPluginMsgText);
        
        mCpuInfoName = (TextView) mWindow.findViewById(R.id.idCpuInfoName);
        mCpuInfoText = (TextView) mWindow.findViewById(R.id.idCpuInfoText);
        
        mModelInfoName = (TextView) mWindow.findViewById(R.id.idModelInfoName);
        mModelInfoText = (TextView) mWindow.findViewById(R.id.idModelInfoText);
        
        mCpuLoadName = (TextView) mWindow.findViewById(R.id.idCpuLoadName);
        mMainCpuLoadText = (TextView) mWindow.findViewById(R.id.idMainCpuLoadText);
        mCpusLoadText = (TextView) mWindow.findViewById(R.id.idCpuLoadText);

        mCacheStatusName = (TextView) mWindow.findViewById(R.id.idCacheInfoName);
        mCacheStatusText = (TextView) mWindow.findViewById(R.id.idCacheInfoText);

        mTinkerIdName = (TextView) mWindow.findViewById(R.id.idTinkerIdName);
        mTinkerIdText = (TextView) mWindow.findViewById(R.id.idTinkerIdText);

        mChannelText = (TextView) mWindow.findViewById(R.id.idChannelText);
        mPackageNameText = (TextView) mWindow.findViewById(R.id.idPackageText);

        // Only the labels are set here; value texts stay empty until the first handler update.
        mDownLoadName.setText("实时下载速率: ");
        mUpLoadName.setText("实时上传速率: ");
        mIpName.setText("电视果IP地址: ");
        // The IP label starts invisible and the UPDATE_IP branch shows it only once a real address
        // is known.
        mIpName.setVisibility(View.INVISIBLE);
        mRssiName.setText("信号强度: ");
        mGatewayName.setText("路由器响应延迟: ");
        mClientName.setText("手机响应延迟:");
        mClientIpName.setText("手机IP地址: ");
        mLinkSpeedName.setText("空口速率: ");
        mEventName.setText("当前事件: ");
        mQimoInfoName.setText("当前推送视频信息: ");
        mDalvikMemName.setText("mediacenter占用Dalvik内存: ");
        mNativeMemName.setText("mediacenter占用Native内存: ");
        mDeviceMemName.setText("电视果剩余可用内存/总内存: ");
        mVideoBufferName.setText("当前视频buffer水位: ");
        mVideoRateName.setText("当前视频码率: ");
        mVideoP2PName.setText("当前P2P开关: ");
        mVideoCacheName.setText("当前闪存缓冲开关: ");

        mLanderelCalName.setText("核心温度: ");
        mMirrorRateName.setText("Mirror rate: ");
        mMirrorFpsName.setText("Mirror fps: ");
        mMirrorResolutionName.setText("Mirror resolution");
        mDecodeTypeName.setText("Decode Type:");
        mPlayerTypeName.setText("播放器类型: ");
        mQLSAcceName.setText("多线程加速: ");
        mHCDNFileName.setText("HCDN 版本: ");
        mQiyiPluginVersionName.setText("大播放插件版本: ");
        mQiyiPluginMsgName.setText("大播放插件消息: ");
        mLandeRelPluginVersionName.setText("自主播放器插件版本: ");
        mLandeRelPluginMsgName.setText("自主播放器插件消息: ");
        mPushScreenPluginVerName.setText("投屏插件版本：");
        mPushScreenPluginMsgName.setText("投屏插件消息：");
        mCpuInfoName.setText("CPU信息: ");
        mModelInfoName.setText("model信息: ");
        mCpuLoadName.setText("CPU负载: ");
        mCacheStatusName.setText("离线视频下载进度: ");
        mTinkerIdName.setText("TinkerId: ");

        // Collapsing the extended rows here makes a first basic show() open in the reduced layout.
        dismissComplete();
        mDialog.dismiss();

        // The mirror dialog uses the same style but its own layout, and it is toggled only through
        // SHOW_MIRROR_INFO and DISMISS_MIRROR_INFO.
        mMirrorDialog = new Dialog(mContext, R.style.music_dialog);
        mMirrorDialog.setContentView(R.layout.window_mirror);
        // These attributes come from the mirror dialog's window: bottom-right, sized to content,
        // no dimming, system overlay type.
        WindowManager.LayoutParams params = mMirrorDialog.getWindow().getAttributes();
        params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        params.width = LayoutParams.WRAP_CONTENT;
        params.height = LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.0f;
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        mWindow.setAttributes(params);
        // The view is looked up right after setContentView, so it exists even before the mirror
        // dialog is first shown.
        mMirrorInfo = (TextView) mMirrorDialog.getWindow().findViewById(R.id.textView);

        // Every callback below only builds a Message and posts it to mHandler, so none of them
        // touches a view directly and they may be called from any thread.
        mQimoDebug.setOnDebugInfoListener(new QimoDebug.OnDebugInfoListener() {

            // The long result is narrowed to int for arg1; the handler treats -1 as a timeout.
            @Override
            public void onGatewayResult(long result) {
                QLog.d("Utils-Debug", "onGatwayResult: " + result);
                Message msg = new Message();
                msg.what = UPDATE_GATEWAY;
                msg.arg1 = (int) result;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onClientResult(long result) {
                QLog.d("Utils-Debug", "onClientResult: " + result);
                Message msg = new Message();
                msg.what = UPDATE_CLIENT;
                msg.arg1 = (int) result;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onClientIpResult(String clientIp) {
                QLog.d("Utils-Debug", "onClientIpResult: " + clientIp);
                Message msg = new Message();
                msg.what = UPDATE_CLIENT_IP;
                msg.obj = clientIp;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onShowInfo(String info) {
                QLog.d("Utils-Debug", "onUpdateQimoInfo: " + info);
                Message msg = new Message();
                msg.what = UPDATE_QIMO_INFO;
                msg.obj = info;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onShowEvent(String event) {
                QLog.d("Utils-Debug", "onUpdateQimoInfo: " + event);
                Message msg = new Message();
                msg.what = UPDATE_EVENT;
                msg.obj = event;
                mHandler.sendMessage(msg);
            }

            // what starts at -1, which no handler branch matches. A hide request is only sent
            // while in basic mode, so hiding from the complete view needs
            // onShowCompleteDebug(false).
            @Override
            public void onShowDebug(boolean show) {
                Message msg = new Message();
                // This check reads the static windowState on the calling thread; the handler
                // re-checks the state before acting.
                msg.what = -1;
                if (show) {
                    msg.what = SHOW_DEBUG;
                    QLog.d("Utils-Debug", "onShowDebug: " + show);
                } else if (!show && windowState == 1) {
                    msg.what = HIDE_DEBUG;
                    QLog.d("Utils-Debug", "onShowDebug: " + show);
                }
                mHandler.sendMessage(msg);
            }

            // Both values always send a message; the handler ignores a hide unless windowState is
            // 2.
            @Override
            public void onShowCompleteDebug(boolean show) {
                Message msg = new Message();
                msg.what = -1;
                if (show) {
                    msg.what = SHOW_COMPLETE_DEBUG;
                    QLog.d("Utils-Debug", "onShowCompleteDebug: " + show);
                } else {
                    msg.what = HIDE_COMPLETE_DEBUG;
                    QLog.d("Utils-Debug", "onShowCompleteDebug: " + show);
                }
                mHandler.sendMessage(msg);
            }

            @Override
            public void onUpdateVideoBuffer(int time) {
                QLog.d("Utils-Debug", "onUpdateVideoBuffer: " + time);
                Message msg = new Message();
                msg.what = UPDATE_VIDEO_BUFFER;
                msg.arg1= time;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onUpdateVideoRate(String rate) {
                QLog.d("Utils-Debug", "onUpdateVideoRate: " + rate);
                Message msg = new Message();
                msg.what = UPDATE_VIDEO_RATE;
                msg.obj= rate;
                mHandler.sendMessage(msg);
            }

            @Override
			public void onUpdateP2PUpload(boolean isUpload) {
				QLog.d("Utils-Debug", "onUpdateP2PUpload: " + isUpload);
				Message msg = new Message();
				msg.what = UPDATE_P2P_UPLOAD;
				msg.obj= isUpload;
				mHandler.sendMessage(msg);
			}

            @Override
            public void onUpdateP2PMemory(boolean useFlash) {
                QLog.d("Utils-Debug", "onUpdateP2PMemory: " + useFlash);
                Message msg = new Message();
                msg.what = UPDATE_P2P_MEMORY;
                msg.obj = useFlash;
                mHandler.sendMessage(msg);
            }

            // Both averages travel in arg1 and arg2, so no object is allocated; the handler
            // converts arg2 to Mbps.
            @Override
            public void onUpdateMirrorInfo(int averageFps,
                    int averageBitrate) {
                QLog.d("Utils-Debug", "onUpdateMirrorInfo: " + averageFps + ", " + averageBitrate);
                Message msg = new Message();
                msg.what = UPDATE_MIRROR_INFO;
                msg.arg1= averageFps;
                msg.arg2 = averageBitrate;
                mHandler.sendMessage(msg);
            }

            // Only toggles the separate mirror dialog; the main overlay's state is not changed.
            @Override
            public void onShowMirrorInfo(boolean isShow) {
                QLog.d("Utils-Debug", "onShowMirrorInfo: " + isShow);
                Message msg = new Message();
                if (isShow) {
                    msg.what = SHOW_MIRROR_INFO;
                } else {
                    msg.what = DISMISS_MIRROR_INFO;
                }
                mHandler.sendMessage(msg);
            }

            @Override
            public void onUpdateDecodeType(String type) {
                QLog.d("Utils-Debug", "onUpdateDecodeType: " + type);
                Message msg = new Message();
                msg.what = UPDATE_DECODE_TYPE;
                msg.obj = type;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onUpdateMirrorResolution(int width, int height) {
                QLog.d("Utils-Debug", "onUpdateMirrorResolution: " + width + ", " + height);
                Message msg = new Message();
                msg.what = UPDATE_MIRROR_RESOLUTION;
                msg.arg1 = width;
                msg.arg2 = height;
                mHandler.sendMessage(msg);
            }

            @Override
            public void onShowQiyiPluginMsg(String msg) {
                QLog.d("Utils-Debug", "onShowPlayerPluginMsg: " + msg);
                Message message = new Message();
                message.what = SHOW_QIYIPLUGIN_INFO;
                message.obj = msg;
                mHandler.sendMessage(message);
            }

            @Override
            public void onShowLandeRelPluginMsg(String msg) {
                QLog.d("Utils-Debug", "onShowPlayerPluginMsg: " + msg);
                Message message = new Message();
                message.what = SHOW_TVGUOPLUGIN_INFO;
                message.obj = msg;
                mHandler.sendMessage(message);
            }

            @Override
            public void onUpdatePlayerType(String playerType) {
                QLog.d("Utils-Debug", "onUpdatePlayerType: " + playerType);
                Message msg = new Message();
                msg.what = UPDATE_PLAYER_TYPE;
                msg.obj = playerType;
                mHandler.sendMessage(msg);
            }

            // The array is posted as is, so it should not be modified after the call until the
            // handler has read it.
            @Override
            public void onUpdateCpuLoad(float[] usages) {
                QLog.d("Utils-Debug", "onUpdateCpuLoad");
                Message msg = new Message();
                msg.what = UPDATE_CPU_LOAD;
                msg.obj = usages;
                mHandler.sendMessage(msg);
            }

            // The array must hold at least three entries because the handler reads indexes 0 to 2
            // without a length check.
            @Override
            public void onUpdateCache(long[] lengths) {
                QLog.d("Utils-Debug", "onUpdateCache");

                Message msg = new Message();
                msg.what = UPDATE_CACHE_PROGRESS;
                msg.obj = lengths;
                mHandler.sendMessage(msg);
            }
            
            // Carries a non-null Boolean, so the handler uses it instead of the preference value.
            @Override
            public void onUpdateQLSAcceState(boolean isQLSEnable) {
                QLog.d("Utils-Debug", "onUpdateQLSAcceState: " + isQLSEnable);
                Message message = new Message();
                message.what = UPDATE_QLSACCE_STATE;
                message.obj = isQLSEnable;
                mHandler.sendMessage(message);
            }

            @Override
            public void onShowTinkerInfo(String tinkerId) {
                QLog.d("Utils-Debug", "onShowTinkerInfo: " + tinkerId);
                Message message = new Message();
                message.what = SHOW_TINKER_INFO;
                message.obj = tinkerId;
                mHandler.sendMessage(message);
            }

            @Override
            public void onShowPushScreenPlgMsg(String msg) {
                QLog.d("Utils-Debug", "onShowTinkerInfo: " + msg);
                Message message = new Message();
                message.what = SHOW_PUSHSCREENPLUGIN_INFO;
                message.obj = msg;
                mHandler.sendMessage(message);
            }
        });

        // When the saved switch is on, the overlay opens straight into complete mode at
        // construction, without going through the handler.
        boolean isDebugWindowShow = SharePrefereceUtil.getInstance().getDebugWindowSwitch();
        if (isDebugWindowShow) {
            show();
            // windowState is set before showComplete so any info or event messages already queued
            // are accepted as complete-mode output.
            windowState  = 2;
            showComplete();
        }
    }

    /**
     * Must be paired with dismiss(); calling it twice without one starts a second copy of each
     * poll loop. The handler's state checks prevent that for the debug messages.
     */
    public void show() {
        mDialog.show();
        // Attributes are applied after show(), placing the overlay at the top, full width, as tall
        // as its content and without dimming what is behind it.
        WindowManager.LayoutParams params = mWindow.getAttributes();
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        params.width = LayoutParams.MATCH_PARENT;
        params.height = LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.0f;
        mWindow.setAttributes(params);

        // Each empty message runs its branch once at once; the polling branches then reschedule
        // themselves, while CPU_INFO and QLSACCE_STATE run only this once.
        mHandler.sendEmptyMessage(UPDATE_RSSI);
        mHandler.sendEmptyMessage(UPDATE_LINKSPEED);
        mHandler.sendEmptyMessage(UPDATE_NETWORK_SPEED);
        mHandler.sendEmptyMessage(UPDATE_IP);
        mHandler.sendEmptyMessage(UPDATE_MEMINFO);
        mHandler.sendEmptyMessage(UPDATE_CPU_TEMP);
        mHandler.sendEmptyMessage(UPDATE_HCDNFILE_STATUS);
        mHandler.sendEmptyMessage(UPDATE_CPU_INFO);
        mHandler.sendEmptyMessage(UPDATE_PLUGIN_VERSION);
        mHandler.sendEmptyMessage(UPDATE_QLSACCE_STATE);
        // QimoDebug is started only after the poll loops are queued, and dismiss() stops it again.
        mQimoDebug.startDebug();
    }

    /**
     * Closes the main dialog and removes every self-rescheduling message; the one-shot CPU_INFO
     * and QLSACCE_STATE codes need no removal. windowState is not changed here; the handler
     * branches set it.
     */
    public void dismiss() {
        mDialog.dismiss();

        mHandler.removeMessages(UPDATE_RSSI);
        mHandler.removeMessages(UPDATE_LINKSPEED);
        mHandler.removeMessages(UPDATE_NETWORK_SPEED);
        mHandler.removeMessages(UPDATE_IP);
        mHandler.removeMessages(UPDATE_MEMINFO);
        mHandler.removeMessages(UPDATE_CPU_TEMP);
        mHandler.removeMessages(UPDATE_HCDNFILE_STATUS);
        mHandler.removeMessages(UPDATE_PLUGIN_VERSION);
        mQimoDebug.stopDebug();
    }

    /**
     * Only switches the extended rows to VISIBLE; their values come from the already-running poll
     * loops and listener messages. It does not touch windowState or the dialog.
     */
    public void showComplete() {
        mRssiName.setVisibility(View.VISIBLE);
        mRssiResultText.setVisibility(View.VISIBLE);
        mGatewayName.setVisibility(View.VISIBLE);
        mGatewayResultText.setVisibility(View.VISIBLE);
        mClientName.setVisibility(View.VISIBLE);
        mClientResultText.setVisibility(View.VISIBLE);
        mClientIpName.setVisibility(View.VISIBLE);
        mClientIpResultText.setVisibility(View.VISIBLE);
        mLinkSpeedName.setVisibility(View.VISIBLE);
        mLinkSpeedResultText.setVisibility(View.VISIBLE);
        mEventName.setVisibility(View.VISIBLE);
        mEventInfoText.setVisibility(View.VISIBLE);
        mQimoInfoName.setVisibility(View.VISIBLE);
        mQimoInfoText.setVisibility(View.VISIBLE);
        mDalvikMemName.setVisibility(View.VISIBLE);
        mDalvikMemText.setVisibility(View.VISIBLE);
        
        mNativeMemName.setVisibility(View.VISIBLE);
        mNativeMemText.setVisibility(View.VISIBLE);
        mDeviceMemName.setVisibility(View.VISIBLE);
        mDeviceMemText.setVisibility(View.VISIBLE);
        mVideoBufferName.setVisibility(View.VISIBLE);
        mVideoBufferText.setVisibility(View.VISIBLE);
        mVideoRateName.setVisibility(View.VISIBLE);
        mVideoRateText.setVisibility(View.VISIBLE);
        mVideoP2PName.setVisibility(View.VISIBLE);
        mVideoP2PText.setVisibility(View.VISIBLE);
        mVideoCacheName.setVisibility(View.VISIBLE);
        mVideoCacheText.setVisibility(View.VISIBLE);

        mLanderelCalName.setVisibility(View.VISIBLE);
        mLanderelCalText.setVisibility(View.VISIBLE);

        mMirrorRateName.setVisibility(View.VISIBLE);
        mMirrorRateText.setVisibility(View.VISIBLE);

        mMirrorFpsName.setVisibility(View.VISIBLE);
        mMirrorFpsText.setVisibility(View.VISIBLE);

        mMirrorResolutionName.setVisibility(View.VISIBLE);
        mMirrorResolutionText.setVisibility(View.VISIBLE);

        mDecodeTypeName.setVisibility(View.VISIBLE);
        mDecodeTypeText.setVisibility(View.VISIBLE);

        mPlayerTypeName.setVisibility(View.VISIBLE);
        mPlayerTypeText.setVisibility(View.VISIBLE);

        mQLSAcceName.setVisibility(View.VISIBLE);
        mQLSAcceText.setVisibility(View.VISIBLE);

        mHCDNFileName.setVisibility(View.VISIBLE);
        mHCDNFileText.setVisibility(View.VISIBLE);

        mQiyiPluginVersionName.setVisibility(View.VISIBLE);
        mQiyiPluginVersionText.setVisibility(View.VISIBLE);

        mQiyiPluginMsgName.setVisibility(View.VISIBLE);
        mQiyiPluginMsgText.setVisibility(View.VISIBLE);

        mLandeRelPluginVersionName.setVisibility(View.VISIBLE);
        mLandeRelPluginVersionText.setVisibility(View.VISIBLE);

        mLandeRelPluginMsgName.setVisibility(View.VISIBLE);
        mLandeRelPluginMsgText.setVisibility(View.VISIBLE);

        mPushScreenPluginVerName.setVisibility(View.VISIBLE);
        mPushScreenPluginVerText.setVisibility(View.VISIBLE);

        mPushScreenPluginMsgName.setVisibility(View.VISIBLE);
        mPushScreenPluginMsgText.setVisibility(View.VISIBLE);

        mCpuInfoName.setVisibility(View.VISIBLE); 
        mCpuInfoText.setVisibility(View.VISIBLE); 
        
        mModelInfoName.setVisibility(View.VISIBLE);
        mModelInfoText.setVisibility(View.VISIBLE);
        
        mCpuLoadName.setVisibility(View.VISIBLE);
        mMainCpuLoadText.setVisibility(View.VISIBLE);
        mCpusLoadText.setVisibility(View.VISIBLE);

        mCacheStatusName.setVisibility(View.VISIBLE);
        mCacheStatusText.setVisibility(View.VISIBLE);

        mTinkerIdName.setVisibility(View.VISIBLE);
        mTinkerIdText.setVisibility(View.VISIBLE);

        mChannelText.setVisibility(View.VISIBLE);
        mPackageNameText.setVisibility(View.VISIBLE);
    }

    /**
     * The exact reverse of showComplete; any row added to one list must be added to the other, or
     * it stays visible or hidden in the wrong mode.
     */
    public void dismissComplete() {
        mRssiName.setVisibility(View.GONE);
        mRssiResultText.setVisibility(View.GONE);
        mGatewayName.setVisibility(View.GONE);
        mGatewayResultText.setVisibility(View.GONE);
        mClientName.setVisibility(View.GONE);
        mClientResultText.setVisibility(View.GONE);
        mClientIpName.setVisibility(View.GONE);
        mClientIpResultText.setVisibility(View.GONE);
        mLinkSpeedName.setVisibility(View.GONE);
        mLinkSpeedResultText.setVisibility(View.GONE);
        mEventName.setVisibility(View.GONE);
        mEventInfoText.setVisibility(View.GONE);
        mQimoInfoName.setVisibility(View.GONE);
        mQimoInfoText.setVisibility(View.GONE);
        mDalvikMemName.setVisibility(View.GONE);
        mDalvikMemText.setVisibility(View.GONE);
        mNativeMemName.setVisibility(View.GONE);
        mNativeMemText.setVisibility(View.GONE);
        mDeviceMemName.setVisibility(View.GONE);
        mDeviceMemText.setVisibility(View.GONE);
        mVideoBufferName.setVisibility(View.GONE);
        mVideoBufferText.setVisibility(View.GONE);
        mVideoRateName.setVisibility(View.GONE);
        mVideoRateText.setVisibility(View.GONE);
        mVideoP2PName.setVisibility(View.GONE);
        mVideoP2PText.setVisibility(View.GONE);
        mVideoCacheName.setVisibility(View.GONE);
        mVideoCacheText.setVisibility(View.GONE);
        mLanderelCalName.setVisibility(View.GONE);
        mLanderelCalText.setVisibility(View.GONE);

        mMirrorRateName.setVisibility(View.GONE);
        mMirrorRateText.setVisibility(View.GONE);

        mMirrorFpsName.setVisibility(View.GONE);
        mMirrorFpsText.setVisibility(View.GONE);

        mMirrorResolutionName.setVisibility(View.GONE);
        mMirrorResolutionText.setVisibility(View.GONE);

        mDecodeTypeName.setVisibility(View.GONE);
        mDecodeTypeText.setVisibility(View.GONE);

        mPlayerTypeName.setVisibility(View.GONE);
        mPlayerTypeText.setVisibility(View.GONE);

        mQLSAcceName.setVisibility(View.GONE);
        mQLSAcceText.setVisibility(View.GONE);

        mHCDNFileName.setVisibility(View.GONE);
        mHCDNFileText.setVisibility(View.GONE);

        mQiyiPluginVersionName.setVisibility(View.GONE);
        mQiyiPluginVersionText.setVisibility(View.GONE);

        mQiyiPluginMsgName.setVisibility(View.GONE);
        mQiyiPluginMsgText.setVisibility(View.GONE);

        mLandeRelPluginVersionName.setVisibility(View.GONE);
        mLandeRelPluginVersionText.setVisibility(View.GONE);

        mLandeRelPluginMsgName.setVisibility(View.GONE);
        mLandeRelPluginMsgText.setVisibility(View.GONE);

        mPushScreenPluginVerName.setVisibility(View.GONE);
        mPushScreenPluginVerText.setVisibility(View.GONE);

        mPushScreenPluginMsgName.setVisibility(View.GONE);
        mPushScreenPluginMsgText.setVisibility(View.GONE);


        mCpuInfoName.setVisibility(View.GONE); 
        mCpuInfoText.setVisibility(View.GONE); 
        
        mModelInfoName.setVisibility(View.GONE); 
        mModelInfoText.setVisibility(View.GONE);
        
        mCpuLoadName.setVisibility(View.GONE);
        mMainCpuLoadText.setVisibility(View.GONE);
        mCpusLoadText.setVisibility(View.GONE);

        mCacheStatusName.setVisibility(View.GONE);
        mCacheStatusText.setVisibility(View.GONE);

        mTinkerIdName.setVisibility(View.GONE);
        mTinkerIdText.setVisibility(View.GONE);

        mChannelText.setVisibility(View.GONE);
        mPackageNameText.setVisibility(View.GONE);
    }


    /**
     * Appends one line to a scrolling log view, coloring it by position, then scrolls so the
     * newest line stays at the bottom of the view.
     */
    public void appendNewCommand(final TextView view, String command) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(command + "\n");
        // Color cycles every three lines by the current line count, e.g. with 4 lines already
        // present 4 % 3 = 1, so the new line is white.
        switch (view.getLineCount() % 3) {
            case 0:
                // The span covers only the command and not the trailing newline, so the next
                // appended text is not drawn in this color.
                ssb.setSpan(new ForegroundColorSpan(Color.GRAY), 0, command.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case 1:
                ssb.setSpan(new ForegroundColorSpan(Color.WHITE), 0, command.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                break;
            case 2:
                ssb.setSpan(new ForegroundColorSpan(Color.rgb(255, 204, 229)), 0,
                        command.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // case 2 reaches this default with no work left, so the pink span stays as set.
            default:
                break;
        }

        // append keeps earlier spans, so each past line keeps the color it was given.
        view.append(ssb);
        // keep the last line in view
        if (view.getLayout() == null) {
            // Before the view has been laid out there is no layout to measure, so scrolling is
            // skipped for that line.
            return;
        }
        // Top of the last line minus the view height. Example: last line top 300 px and height 200
        // px scroll by 100; a negative result means all text fits, so the view resets to the top.
        int offset = view.getLayout().getLineTop(view.getLineCount() - 1) - view.getHeight();
        if (offset > 0) {
            view.scrollTo(0, offset);
        } else {
            view.scrollTo(0, 0);
        }
    }

}
