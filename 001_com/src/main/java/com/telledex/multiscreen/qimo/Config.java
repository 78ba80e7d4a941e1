/*
 * Holds the base addresses of the remote services and the fixed client identifiers that requests
 * use. Each server getter passes its stored base through DomainConfig.getInstance().getDomain at
 * the moment of the call, so the result follows whatever mapping DomainConfig holds then. The one
 * exception is mLanderelServer, which is resolved once when the class loads. The identifier
 * getters return plain static strings, and mPlatformCode is the only one with a setter. Connection
 * timeouts are stored as bare numbers, and a separate unit getter tells how to read them.
 */
package com.telledex.multiscreen.qimo;

import com.telledex.utils.DomainConfig;
import com.telledex.utils.HostUtils;

import java.util.concurrent.TimeUnit;

/**
 * 常量配置类
 */
public class Config {
	/**
	 * TVGuo主机域名
	 */
	private static final String mLanderelServer = DomainConfig.getInstance()
			.getDomain(HostUtils.getLandeRelHostAfterReplaced());

	/**
	 * 登陆用的域名
	 */
	private static final String mPassportServer = "http://passport.tvbox.example";
	
	/**
	 * 登陆HA的域名
	 */
	private static final String mPassportHAServer = "https://puma-api.tvbox.example";
	/**
	 * 用于获取当前视频的清晰度列表
	 */
	private static final String mAvlistServer = "http://cache.video.tvbox.example";

	/**
	 * 当前电影的视频参数信息
	 */
	private static final String mReslistServer = "http://res.video.tvbox.example";

	/**
	 * 视频免费观看的检查
	 */
	private static final String mVipVideoCheckServer = "http://cache.video.tvbox.example";

	/**
	 * 视频参照
	 */
	private static final String mVideoReferenceServer = "http://mixer.video.tvbox.example";
	
	/**
	 * VIP认证服务API
	 */
	private static final String mVipAuthServer = "http://api.vip.tvbox.example";
	
	/**
	 * VIP服务API
	 */
	private static final String mVipServServer = "http://serv.vip.tvbox.example";
	
	/**
	 * 腾讯的域名
	 */
	private static final String mTencentServer = "http://vv.video.qq.com";
	
	/**
	 * TVGuo服务API
	 */
	private static final String mLandeRelApiServer = "http://device-api.tvbox.example";
	
	/**
	 * 商店信息查询的服务器域名
	 */
	private static final String mStoreServer = "http://store.tvbox.example";
	
	/**
	 * QPlayMLServer的域名
	 */	
	private static final String mQPlayStoreServer = "https://api.darlin.me";

	/**
	 * 云音乐的域名
	 */
	private static final String mCloudMusicStoreServer = "http://music.163.com";

	/**
	 * 影视切换提示词域名
	 */
	private static final String mJupiterSuggestionServer = "http://iface2.tvbox.example";


	/**
	 * 直播显示的domain
	 */
	private static final String mLiveInfoServer = "https://apis-live.tvbox.example";

	/**
	 * Nothing is cached here: each call asks DomainConfig again, so two calls can return different
	 * hosts if its mapping changes in between.
	 */
	public static String getAvlistServer() {
		return DomainConfig.getInstance().getDomain(mAvlistServer);
	}
	
	public static String getReslistServer(){
		return DomainConfig.getInstance().getDomain(mReslistServer);
	}

	/**
	 * Uses the same base address as getAvlistServer, so both resolve through DomainConfig to the
	 * same result unless DomainConfig maps them differently.
	 */
	public static String getVipVidepCheckServer() {
		return DomainConfig.getInstance().getDomain(mVipVideoCheckServer);
	}

	public static String getVideoReferenceServer() {
		return DomainConfig.getInstance().getDomain(mVideoReferenceServer);
	}

	public static String getPassportServer() {
		return DomainConfig.getInstance().getDomain(mPassportServer);
	}

	public static String getJupiterSuggestionServer() {
		return DomainConfig.getInstance().getDomain(mJupiterSuggestionServer);
	}

	public static String getLiveInfoServer() {
		return DomainConfig.getInstance().getDomain(mLiveInfoServer);
	}

	/**
	 * Although these holder classes are inner (non-static) classes, their members are compile-time
	 * String constants, so code reads them as Config.PLATFORM_CODE.CHN without any Config
	 * instance.
	 */
	public final class PLATFORM_CODE {
		public static final String CHN = "06022001010000000000";
		public static final String TWN = "06022001010010000000";
	}

	public final class PLATFORM {
		public static final String PC = "YOUR_PLATFORM_ID_PC";
		public static final String GStick = "YOUR_PLATFORM_ID_GSTICK";
		public static final String GPHONE = "YOUR_PLATFORM_ID_GPHONE";
		public static final String IPHONE = "YOUR_PLATFORM_ID_IPHONE";
		public static final String IPAD = "YOUR_PLATFORM_ID_IPAD";
		public static final String TV_ANDROID = "YOUR_PLATFORM_ID_TV_ANDROID";
	}

	public final class PLAY_TYPE {
		public static final String MAIN = "main";
	}

	/**
	 * Client identity sent with requests; apart from mPlatformCode these are never reassigned in
	 * this class, so they keep these values for the life of the process.
	 */
	private static String mCid = "YOUR_CLIENT_ID";
	private static String mUuid = "";
	private static String mPlayType = PLAY_TYPE.MAIN;
	/**
	 * Defaults to the GStick platform and the CHN platform code; only the platform code can be
	 * changed, through setPlatformCode.
	 */
	private static String mPlatform = PLATFORM.GStick;
	private static String mPlatformCode = PLATFORM_CODE.CHN;
	
	private static String mVipAuthVersion = "1.0";
	private static String mBossAuthKey = "YOUR_BOSS_AUTH_KEY";
	private static String mBossQRKey = "YOUR_BOSS_QR_KEY";

	private static String mTl = "tvgo"; 
	private static String mPlatformLongYuan = "3_39_390";
	private static String mUA = "landerel";

	public static String getCid() {
		return mCid;
	}

	public static String getUuid() {
		return mUuid;
	}

	public static String getPlayType() {
		return mPlayType;
	}

	public static String getPlatform() {
		return mPlatform;
	}

	/**
	 * Stores the argument exactly as given with no check, so null or any other string comes back
	 * unchanged from getPlatformCode. The change is process-wide because the field is static.
	 */
	public static void setPlatformCode(String ptid) {
		mPlatformCode = ptid;
	}

	public static String getPlatformCode() {
		return mPlatformCode;
	}
	
	public static String getVipAuthVersion() {
		return mVipAuthVersion;
	}
	
	public static String getBossAuthKey() {
		return mBossAuthKey;
	}
	
	public static String getBossQRKey() {
		return mBossQRKey;
	}
	
	public static String getVipAuthServer() {
		return DomainConfig.getInstance().getDomain(mVipAuthServer);
	}
	
	public static String getVipServServer() {
		return DomainConfig.getInstance().getDomain(mVipServServer);
	}
	
	/**
	 * Resolved through the same DomainConfig lookup as the other service bases.
	 */
	public static String getTencentServer() {
		return DomainConfig.getInstance().getDomain(mTencentServer);
	}

	/**
	 * mLanderelServer already went through getDomain when the class loaded; this call applies
	 * getDomain to that result a second time.
	 */
	public static String getLanderelHostServer() {
		return DomainConfig.getInstance().getDomain(mLanderelServer);
	}

	public static String getStoreServer() {
		return DomainConfig.getInstance().getDomain(mStoreServer);
	}
	
	public static String getQPlayStoreServer() {
		return DomainConfig.getInstance().getDomain(mQPlayStoreServer);
	}

	public static String getCloudMusicStoreServer() {
		return DomainConfig.getInstance().getDomain(mCloudMusicStoreServer);
	}

	public static String getPassportHAServer() {
		return DomainConfig.getInstance().getDomain(mPassportHAServer);
	}	
	
	public static String getLandeRelApiServer() {
		return DomainConfig.getInstance().getDomain(mLandeRelApiServer);
	}

	/**
	 * 15 * 1000 = 15000 and 5 * 1000 = 5000; both are counts in mConnectTimeOutUnit, which is
	 * MILLISECONDS, so they mean 15 s and 5 s.
	 */
	private static final long mConnectTimeOut = 15 * 1000;
	private static final long mShortConnectTimeOut = 5 * 1000;
	private static final TimeUnit mConnectTimeOutUnit = TimeUnit.MILLISECONDS;

	public static long getConnectTimeOut() {
		return mConnectTimeOut;
	}
	
	public static long getShortConnectTimeOut() {
		return mShortConnectTimeOut;
	}

	/**
	 * Callers should pair this unit with getConnectTimeOut or getShortConnectTimeOut rather than
	 * assume seconds.
	 */
	public static TimeUnit getConnectTimeOutUnit() {
		return mConnectTimeOutUnit;
	}
	
	/**
	 * Returns the terminal tag held in mTl.
	 */
	public static String getTerminal() {
		return mTl;
	}
	
	public static String getPlatformLongYuan() {
		return mPlatformLongYuan;
	}
	
	public static String getUA() {
		return mUA;
	}
}
