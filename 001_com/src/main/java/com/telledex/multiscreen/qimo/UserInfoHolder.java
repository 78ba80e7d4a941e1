/*
 * Keeps one shared instance that resolves two kinds of login cookie and the user info behind them.
 * On VIP-activated devices a device auth cookie is fetched in a background thread, using an
 * RSA-encrypted key built from the device serial and board id. That cookie is saved through
 * SharePrefereceUtil and then used to look up VIP status, and the remaining days are broadcast.
 * Separately, the cookie carried in each incoming MediaInfo is turned into a UserInfo through a
 * 24-hour cache keyed by cookie. The results, plus the device cookie, are written back into the
 * MediaInfo. Synchronized accessors guard the fields shared between caller threads and refresh
 * threads.
 */
package com.telledex.multiscreen.qimo;

import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telledex.android.hideapi.SystemProperties;
import com.telledex.mediaservice.MediaInfo;
import com.telledex.multiscreen.qimo.info.ResolvePassportInfo;
import com.telledex.multiscreen.qimo.info.UserInfo;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.ContextUtil;
import com.telledex.utils.DeviceUtils;
import com.telledex.utils.DomainConfig;
import com.telledex.utils.HostUtils;
import com.telledex.utils.NetProfile;
import com.telledex.utils.RSAUtils;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import retrofit.RestAdapter;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.POST;

public class UserInfoHolder {
    /**
     * 缓存过期时间
     */
    private static final long CACHE_MAX_TIME = 24 * 60 * 60 * 1000L;

    /**
     * 超过一天刷新一次cookie
     */
    private static final long LANDEREL_AUTH_REFRESH_TIME = 24 * 60 * 60 * 1000L;

    /**
     * Stored as the auth status when the server sends the banned marker. It has the same value as
     * LANDEREL_VIP_INVALID, so getLandeRelHu can tell the two apart only through the banned flag.
     */
    private static final int LANDEREL_VIP_BANNED = 2;

    /**
     * Marker returned by getDeviceInfoAuthCookie when a "C000" response carries an empty cookie;
     * getLandeRelAuthCookieBySn turns it into the banned flag rather than storing it as the
     * cookie.
     */
    public static final String LANDEREL_BANNED_AUTH = "banned_auth_cookie";
    /**
     * Wall-clock millis of the last refresh that left a non-empty cookie. It is loaded from
     * preferences in the constructor, so the one-day rule holds across restarts.
     */
    private long mLandeRelAuthTime;

    private static final int LANDEREL_VIP_INVALID = 2;

    private static final int LANDEREL_VIP_VALID = 1;

    private static final String LANDEREL_BACKGROUNDCONTROL_SERVER = DomainConfig.getInstance()
            .getDomain(HostUtils.getLandeRelHostAfterReplaced().replace("http", "https"));

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile UserInfoHolder mInstance = null;

    private UserInfo mUserInfo;

    /**
     * Last cookie taken from a MediaInfo; tryGetUserInfo falls back to it when its caller passes
     * an empty cookie.
     */
    private String mAuthCookie;

    /**
     * Resolved lazily in getUserInfoByRequest and kept for the life of the instance once a
     * non-empty value has been obtained.
     */
    private String mPassportBackupIp;

    private LandeRelRequest mLandeRelRequest;

    private static final String TAG = "UserInfoHolder";

    /**
     * Entry in mUserInfoCacheMap. Its timestamp comes from elapsedRealtime, so wall-clock changes
     * do not affect expiry.
     */
    public static class UserInfoCache {
        public UserInfo userInfo;
        public long timeStamp;

        public UserInfoCache(UserInfo userInfo, long timeStamp) {
            this.userInfo = userInfo;
            this.timeStamp = timeStamp;
        }

        public boolean isExpired() {
            long current = SystemClock.elapsedRealtime();
            // For example, an entry stored at 1,000 ms expires once the clock passes 86,401,000
            // ms.
            if ((current - timeStamp) > CACHE_MAX_TIME) {
                return true;
            }
            return false;
        }
    }

    /**
     * 缓存cookie相关的用户信息
     */
    private Map<String, UserInfoCache> mUserInfoCacheMap = new ConcurrentHashMap<String, UserInfoCache>();

    public static UserInfoHolder getInstance() {
        if (mInstance == null) {
            synchronized (UserInfoHolder.class) {
                if (mInstance == null) {
                    mInstance = new UserInfoHolder();
                }
            }
        }
        return mInstance;
    }

    /**
     * The stored cookie and banned flag are loaded before the refresh thread starts, so that
     * thread sees them. Non-VIP devices instead overwrite both persisted values with empty and
     * false.
     */
    private UserInfoHolder() {
        mLandeRelAuthTime = SharePrefereceUtil.getInstance().getLandeRelAuthTime();
        // 先从本地获取tvguo的auth信息
        if (isVIPTVGuo()) {
            mLandeRelAuthCookie = SharePrefereceUtil.getInstance().getLandeRelAuth();
            isLandeRelVipBanned = SharePrefereceUtil.getInstance().getLandeRelAuthBanned();
        } else {
            setLandeRelVipAuthCookie("");
            setLandeRelVipBanned(false);
        }
        // Must run before the refresh, because getDeviceInfoAuthCookie calls through
        // mLandeRelRequest.
        initLandeRelRequest();
        refreshAuthAndUserInNewThread(false);
        // 不是vip时，vip状态设置成0
        if (!isVIPTVGuo()) {
            // Status 0 is what getLandeRelHu() maps to -1.
            SharePrefereceUtil.getInstance().setLandeRelAuthStatus(0);
        }
    }

    /**
     * The interface method returns a String, so LandeRelConvert is the converter that turns the
     * response body into it.
     */
    private void initLandeRelRequest() {
        RestAdapter requestAdapter = new RestAdapter.Builder().setEndpoint(LANDEREL_BACKGROUNDCONTROL_SERVER)
                .setLogLevel(RestAdapter.LogLevel.FULL).setConverter(new LandeRelConvert()).build();
        mLandeRelRequest = requestAdapter.create(LandeRelRequest.class);
    }

    /**
     * 爱奇艺认证接口
     */
    public interface LandeRelRequest {
        /**
         * k carries the encrypted device key, v the software version name, and the header the
         * device IP from NetProfile.
         */
        @POST("/tvg/devInfo")
        @FormUrlEncoded
        String getDeviceInfo(@Field("k") String k, @Field("v") String v, @Header("x-i71-ip") String ip);
    }

    /**
     * Outer JSON of the devInfo reply. data is an RSA-encoded DeviceInfo JSON and is read only
     * when code is "C000".
     */
    public static class DeviceInfoResultBean {
        public String code;

        public String data;
    }

    /**
     * Only authCookie is read here; builtinStatus is parsed but unused in this class.
     */
    public static class DeviceInfo {
        public String authCookie;

        public int builtinStatus;
    }

    /**
     * 前台直接设置tvguo的auth值
     *
     * @param landerelAuth 爱奇艺设备验证值
     */
    public void setAuthCookieFromLauncher(final String landerelAuth) {
        Log.v(TAG, "receive auth cookie from launcher");
        setLandeRelVipAuthCookie(landerelAuth);
        // A non-forced refresh fetches a new cookie only after a day has passed, but on VIP
        // devices the expired-time broadcast is still sent.
        refreshAuthAndUserInNewThread(false);
    }

    /**
     * Each call starts its own thread; only the synchronized accessors order the work of threads
     * that run at the same time.
     */
    private void refreshAuthAndUserInNewThread(final boolean forced) {
        // 只有是vip的才验证
        if (this.isVIPTVGuo()) {
            new Thread() {
                @Override
                public void run() {
                    Log.v(TAG, "refreshAuthAndUserInNewThread");
                    refreshExpiredAuth(forced);
                    sendLandeRelExpiredTimeToLauncher();
                }
            }.start();
        }
    }

    /**
     * 刷新过期的auth：强制刷新或距上一次获取auth超过一天时刷新
     *
     * @param forced 是否强制刷新
     */
    private void refreshExpiredAuth(boolean forced) {
        Log.v(TAG, "refreshExpiredAuth forced: " + forced);
        long currentTime = System.currentTimeMillis();
        // For example, if the last refresh was at T, a call at T + 86,400,001 ms refreshes, while
        // a call at T + 86,400,000 ms does not.
        if (forced || (currentTime - mLandeRelAuthTime) > LANDEREL_AUTH_REFRESH_TIME) {
            // 只有是vip的才验证
            if (this.isVIPTVGuo()) {
                Log.v(TAG, "refresh auth cookie");
                String authCookie = getLandeRelAuthCookieBySn();
                // getLandeRelAuthCookieBySn() returns the stored cookie, not just the new one. So the
                // time also advances when the request failed but an earlier cookie exists, and
                // when the device is banned.
                if (!TextUtils.isEmpty(authCookie)) {
                    mLandeRelAuthTime = currentTime;
                    SharePrefereceUtil.getInstance().setLandeRelAuthTime(currentTime);
                }
            }
        }
    }

    /**
     * Maps the fetch result to three cases: marker → banned; non-empty → new cookie and not
     * banned; empty (failure) → not banned, old cookie kept.
     */
    private String getLandeRelAuthCookieBySn() {
        String authCookie = getDeviceInfoAuthCookie();
        if (LANDEREL_BANNED_AUTH.equals(authCookie)) {
            setLandeRelVipBanned(true);
            SharePrefereceUtil.getInstance().setLandeRelAuthStatus(LANDEREL_VIP_BANNED);
        } else if (!TextUtils.isEmpty(authCookie)) {
            setLandeRelVipBanned(false);
            setLandeRelVipAuthCookie(authCookie);
        } else {
            setLandeRelVipBanned(false);
        }
        return getLandeRelVipAuthCookie();
    }

    /**
     * Returns the cookie, the banned marker, or "" when the code is not "C000" or any step throws.
     */
    private String getDeviceInfoAuthCookie() {
        // 获取sn号
        String sn = CommonUtil.getDeviceId();
        String pcba = SystemProperties.get("sys.device.pcba", "");
        String pk = "190";
        String key = sn + pcba + "|" + pk;
        key = RSAUtils.encryptToStr(key);
        // Strips every CR and LF from the encoded key so it is sent as a single-line form field.
        key = key.replaceAll("\r|\n", "");
        String authCookie = "";
        Gson gson = new GsonBuilder().create();
        try {
            String value = CommonUtil.getSoftwareVersionName();
            String responseString = mLandeRelRequest.getDeviceInfo(key, value, NetProfile.getIp());
            DeviceInfoResultBean response = gson.fromJson(responseString, DeviceInfoResultBean.class);
            if ("C000".equals(response.code)) {
                String data = RSAUtils.decodeToStr(response.data);
                Log.v(TAG, "device info decoded");
                DeviceInfo deviceInfo = gson.fromJson(data, DeviceInfo.class);
                // An answer with an empty cookie is turned into the LANDEREL_BANNED_AUTH marker.
                if (TextUtils.isEmpty(deviceInfo.authCookie)) {
                    Log.v(TAG, "this landerel auth is banned");
                    authCookie = LANDEREL_BANNED_AUTH;
                } else {
                    // 认证通过
                    authCookie = deviceInfo.authCookie;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "getDeviceInfoAuthCookie exception", e);
            // Network, JSON and decoding failures all end up here and are reported as "".
            authCookie = "";
        }
        return authCookie;
    }

    /**
     * 发送爱奇艺到期时间
     */
    private void sendLandeRelExpiredTimeToLauncher() {
        // 只有vip机器才发
        if (isVIPTVGuo()) {
            // surplusDays is -2 when banned, -1 when no usable user info, 0 when surplus is empty,
            // otherwise the parsed number.
            Intent intent = new Intent("com.landerel.vip.user");
            int surplusDays = getLandeRelUserExpiredTime();
            intent.putExtra("surplusDays", surplusDays);
            ContextUtil.getContext().sendBroadcast(intent);
        }
    }

    /**
     * Days last computed by getLandeRelUserExpiredTime; 0 when banned or when parsing fails. Read
     * by getCachedExpiredTime.
     */
    private int mCachedExpiredTime = 0;

    private int getLandeRelUserExpiredTime() {
        int surplusDays = -1;
        // if has banned, return -2
        if (isLandeRelVipBanned()) {
            surplusDays = -2;
            mCachedExpiredTime = 0;
        } else {
            // Up to 5 direct attempts, then one backup request inside getUserInfoByRequest.
            UserInfo userInfo = tryGetLandeRelUserInfo(5);
            try {
                // Status 1 saves LANDEREL_VIP_VALID; any other status, a missing VIP block, or a
                // null userInfo saves LANDEREL_VIP_INVALID.
                if (userInfo != null && userInfo.data.qiyi_vip_info != null) {
                    if (userInfo.data.qiyi_vip_info.status == 1) {
                        SharePrefereceUtil.getInstance().setLandeRelAuthStatus(LANDEREL_VIP_VALID);
                    } else {
                        SharePrefereceUtil.getInstance().setLandeRelAuthStatus(LANDEREL_VIP_INVALID);
                    }
                } else {
                    SharePrefereceUtil.getInstance().setLandeRelAuthStatus(LANDEREL_VIP_INVALID);
                }
            } catch (Exception e) {
                Log.w(TAG, "get landerel vip status exception", e);
                SharePrefereceUtil.getInstance().setLandeRelAuthStatus(LANDEREL_VIP_INVALID);
            }
            try {
                // A null userInfo or VIP block throws here and is caught. For example, "30" gives
                // 30, "" gives 0, and "abc" throws, leaving surplusDays at -1 and the cached value
                // at 0.
                String surplus = userInfo.data.qiyi_vip_info.surplus;
                if (TextUtils.isEmpty(surplus)) {
                    surplusDays = 0;
                } else {
                    surplusDays = Integer.valueOf(surplus);
                }
                mCachedExpiredTime = surplusDays;
            } catch (Exception e) {
                Log.w(TAG, "getLandeRelUserExpiredTime exception", e);
                mCachedExpiredTime = 0;
            }
        }
        return surplusDays;
    }

    private String mLandeRelAuthCookie;

    private boolean isLandeRelVipBanned;

    public synchronized boolean isLandeRelVipBanned() {
        return isLandeRelVipBanned;
    }

    /**
     * Persisted on every change so that the constructor can reload it.
     */
    private synchronized void setLandeRelVipBanned(boolean isBanned) {
        isLandeRelVipBanned = isBanned;
        SharePrefereceUtil.getInstance().setLandeRelAuthBanned(isLandeRelVipBanned);
    }

    private UserInfo mLandeRelUserInfo;

    private synchronized void setLandeRelUserInfo(UserInfo userInfo) {
        mLandeRelUserInfo = userInfo;
    }

    private synchronized UserInfo getLandeRelUserInfo() {
        return mLandeRelUserInfo;
    }

    private synchronized void setLandeRelVipAuthCookie(String authCookie) {
        mLandeRelAuthCookie = authCookie;
        SharePrefereceUtil.getInstance().setLandeRelAuth(authCookie);
    }

    private synchronized String getLandeRelVipAuthCookie() {
        return mLandeRelAuthCookie;
    }

    private synchronized void setUserInfo(UserInfo userInfo) {
        mUserInfo = userInfo;
    }

    public synchronized UserInfo getUserInfo() {
        return mUserInfo;
    }

    private synchronized void setAuthCookie(String authCookie) {
        mAuthCookie = authCookie;
    }

    private synchronized String getAuthCookie() {
        return mAuthCookie;
    }

    /**
     * Makes no request when the device cookie is empty or "0", or the device is banned. Otherwise
     * it stores the result, even null, in mLandeRelUserInfo.
     */
    private UserInfo tryGetLandeRelUserInfo(int repeated) {
        UserInfo userInfo = null;
        // 先取cookie，后去用户信息
        if (StringUtils.isEmpty(getLandeRelVipAuthCookie()) || "0".equals(getLandeRelVipAuthCookie())
                || isLandeRelVipBanned()) {
            Log.v(TAG, "landerel auth hasn't been set yet!");
        } else {
            // Begin to get userInfo
            userInfo = getUserInfoByRequest(getLandeRelVipAuthCookie(), repeated);
            setLandeRelUserInfo(userInfo);
        }
        return userInfo;
    }

    /**
     * isDefault makes the lookup cache-only, with no network request. The result, even null,
     * replaces mUserInfo whenever a usable cookie exists.
     */
    private UserInfo tryGetUserInfo(String authCookie, int repeated, boolean isDefault) {
        Log.v(TAG, "tryGetUserInfo");
        if (StringUtils.isEmpty(authCookie)) {
            authCookie = getAuthCookie();
        }
        UserInfo userInfo = null;
        // 先取cookie，后去用户信息
        if (StringUtils.isEmpty(authCookie) || "0".equals(authCookie)) {
            Log.v(TAG, "auth hasn't been set yet!");
        } else {
            // find userInfo in cache
            UserInfoCache infoCache = mUserInfoCacheMap.get(authCookie);
            if (infoCache == null || infoCache.isExpired()) {
                // not in cache, begin to get userInfo
                if (isDefault) {
                    Log.d(TAG, "user not in cache");
                } else {
                    userInfo = getUserInfoByRequest(authCookie, repeated);
                    // if userInfo is valid, cache it
                    if (userInfo != null) {
                        Log.v(TAG, "getting auth userInfo success, save into cache");
                        // Only non-null results are cached, so a failed lookup is requested again
                        // on the next call.
                        mUserInfoCacheMap.put(authCookie, new UserInfoCache(userInfo, SystemClock.elapsedRealtime()));
                    }
                }
            } else {
                Log.v(TAG, "hit userInfo cache");
                userInfo = infoCache.userInfo;
            }
            setUserInfo(userInfo);
        }
        return userInfo;
    }

    /**
     * 把cookie对应的登录信息追加到MediaInfo中
     *
     * @param mediaInfo
     * @param isDefault
     * @return 追加好用户登录信息的MediaInfo
     */
    public MediaInfo appendUserInfo(MediaInfo mediaInfo, boolean isDefault) {
        // Saved first, so that later tryGetUserInfo calls given an empty cookie can fall back to
        // it.
        setAuthCookie(mediaInfo.qiyiInfo.author);
        /**
         * 总共获取3次用户认证信息
         */
        UserInfo userInfo = tryGetUserInfo(mediaInfo.qiyiInfo.author, 3, isDefault);

        mediaInfo = appendUserInfoToMediaInfo(mediaInfo, userInfo);
        return mediaInfo;
    }

    /**
     * Warms the cache with one direct attempt plus a backup attempt; it also replaces mUserInfo as
     * a side effect.
     */
    public void preLoadAuth(String auth) {
        Log.d(TAG, "preload auth");
        /**
         * 获取用户登录信息，重试1次
         */
        tryGetUserInfo(auth, 1, false);
        Log.d(TAG, "preload auth end");
    }

    /**
     * 将用户信息添加到mediaInfo中
     *
     * @param mediaInfo
     * @param userInfo
     * @return
     */
    private MediaInfo appendUserInfoToMediaInfo(MediaInfo mediaInfo, UserInfo userInfo) {
        Log.d(TAG, "appendUserInfoToMediaInfo");

        // This is the device cookie, not the cookie carried in the MediaInfo.
        String authCookie = getLandeRelVipAuthCookie();
        // auth不存在时，vip机器返回“unloginviptvguo”，否则返回“”；auth存在时直接返回
        if (TextUtils.isEmpty(authCookie)) {
            if (isVIPTVGuo()) {
                mediaInfo.qiyiInfo.landerelAuth = "unloginviptvguo";
            } else {
                mediaInfo.qiyiInfo.landerelAuth = "";
            }
        } else {
            mediaInfo.qiyiInfo.landerelAuth = authCookie;
        }
        // When userInfo is missing or fails isValid, only uid and isLogin are reset; membership
        // fields keep the values they came in with.
        if (userInfo != null && userInfo.isValid()) {
            Log.v(TAG, "append user info");
            mediaInfo.qiyiInfo.uid = userInfo.data.userinfo.uid;
            mediaInfo.qiyiInfo.isLogin = 1;
            // 爱奇艺会员信息
            if (userInfo.data.qiyi_vip_info != null) {
                // isMember is 1 when type >= 1. For v_type, status 1 gives vipType as text (4
                // becomes "4"), status 3 gives "-1", and status 2 or any other status gives "0".
                mediaInfo.qiyiInfo.isMember = (userInfo.data.qiyi_vip_info.type >= 1) ? 1 : 0;
                mediaInfo.qiyiInfo.v_surplus = userInfo.data.qiyi_vip_info.surplus;
                if (userInfo.data.qiyi_vip_info.status == 1) {
                    mediaInfo.qiyiInfo.v_type = String.valueOf(userInfo.data.qiyi_vip_info.vipType);
                } else if (userInfo.data.qiyi_vip_info.status == 2) {
                    mediaInfo.qiyiInfo.v_type = "0";
                } else if (userInfo.data.qiyi_vip_info.status == 3) {
                    mediaInfo.qiyiInfo.v_type = "-1";
                } else {
                    mediaInfo.qiyiInfo.v_type = "0";
                }
            }

            // 网球vip卡信息
            if (userInfo.data.qiyi_tennis_vip != null) {
                // Same mapping as the main VIP block, applied to the tennis fields.
                mediaInfo.qiyiInfo.isTennisMember = (userInfo.data.qiyi_tennis_vip.type >= 1) ? 1 : 0;
                mediaInfo.qiyiInfo.tennis_v_surplus = userInfo.data.qiyi_tennis_vip.surplus;
                if (userInfo.data.qiyi_tennis_vip.status == 1) {
                    mediaInfo.qiyiInfo.tennis_v_type = String.valueOf(userInfo.data.qiyi_tennis_vip.vipType);
                } else if (userInfo.data.qiyi_tennis_vip.status == 2) {
                    mediaInfo.qiyiInfo.tennis_v_type = "0";
                } else if (userInfo.data.qiyi_tennis_vip.status == 3) {
                    mediaInfo.qiyiInfo.tennis_v_type = "-1";
                } else {
                    mediaInfo.qiyiInfo.tennis_v_type = "0";
                }
            }

            // 体育vip卡信息
            if (userInfo.data.qiyi_sport_vip != null) {
                // Same mapping again, applied to the sport fields.
                mediaInfo.qiyiInfo.isSportMember = (userInfo.data.qiyi_sport_vip.type >= 1) ? 1 : 0;
                mediaInfo.qiyiInfo.sport_v_surplus = userInfo.data.qiyi_sport_vip.surplus;
                if (userInfo.data.qiyi_sport_vip.status == 1) {
                    mediaInfo.qiyiInfo.sport_v_type = String.valueOf(userInfo.data.qiyi_sport_vip.vipType);
                } else if (userInfo.data.qiyi_sport_vip.status == 2) {
                    mediaInfo.qiyiInfo.sport_v_type = "0";
                } else if (userInfo.data.qiyi_sport_vip.status == 3) {
                    mediaInfo.qiyiInfo.sport_v_type = "-1";
                } else {
                    mediaInfo.qiyiInfo.sport_v_type = "0";
                }
            }
        } else {
            Log.v(TAG, "append notlogin user");
            mediaInfo.qiyiInfo.uid = "";
            mediaInfo.qiyiInfo.isLogin = 0;
        }
        return mediaInfo;
    }

    /**
     * 取用户信息
     *
     * @param authCookie 爱奇艺登陆态
     * @param repeated   获取失败重试次数
     * @return 用户登录信息
     */
    private UserInfo getUserInfoByRequest(String authCookie, int repeated) {
        // Repeats until a result arrives or repeated attempts are used up; with repeated 0 it goes
        // straight to the backup.
        UserInfo userInfo = null;
        int requestCount = 0;
        while (userInfo == null && requestCount < repeated) {
            Log.v(TAG, "getting auth userInfo");
            userInfo = LandeRelClient.getUserInfo(authCookie);
            // if userInfo is not valid, set it to null
            if (userInfo != null && "A00101".equals(userInfo.code)) {
                userInfo = null;
            }
            requestCount++;
        }
        if (userInfo == null) {
            // The backup IP is resolved only once. If it is still empty, the backup call is made
            // with the empty value, and its result, possibly null, is returned as is.
            if (TextUtils.isEmpty(mPassportBackupIp)) {
                ResolvePassportInfo passportInfo = LandeRelClient.getPassportFallbackIp();
                if (passportInfo != null && !TextUtils.isEmpty(passportInfo.value)) {
                    mPassportBackupIp = passportInfo.value;
                }
            }
            userInfo = LandeRelClient.getUserInfoFromBackup(authCookie, mPassportBackupIp);
        }
        return userInfo;
    }

    public void refreshInvaildLandeRelAuth() {
        // Forced, so the cookie is fetched even if less than a day has passed since the last
        // refresh.
        refreshAuthAndUserInNewThread(true);
    }

    public int getCachedExpiredTime() {
        return mCachedExpiredTime;
    }

    public boolean isVIPTVGuo() {
        // Missing property defaults to "0", which means the device is not VIP.
        return "1".equals(SystemProperties.get("ubootenv.var.vip.activated", "0"));
    }

    private static final int NOT_VIP_LANDEREL = 0;

    /**
     * The default status is 1 on VIP theme devices and 0 otherwise. Status 1 gives 12; status 0
     * gives -1; any other status gives 0 when banned and -1 when not.
     */
    public int getLandeRelHu() {
        int hu = -1;
        int vipDefault = NOT_VIP_LANDEREL;
        if (DeviceUtils.isVIPThemeDevice()) {
            vipDefault = 1;
        }
        int vipStatus = SharePrefereceUtil.getInstance().getLandeRelAuthStatus(vipDefault);
        if (vipStatus == LANDEREL_VIP_VALID) {
            hu = 12;
        } else if (vipStatus == NOT_VIP_LANDEREL) {
            hu = -1;
        } else if (isLandeRelVipBanned()) {
            hu = 0;
        } else {
            hu = -1;
        }
        return hu;
    }

    /**
     * mUserInfoCacheMap is not cleared, so later lookups for the same cookie can still hit the
     * cache.
     */
    public void resetUserInfo() {
        Log.v(TAG, "resetUserInfo");
        setUserInfo(null);
        setAuthCookie(null);
    }
}
