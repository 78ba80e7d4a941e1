/*
 * Wraps a Retrofit REST adapter that asks a configured server for plugin configuration and
 * download addresses. The server host is resolved once, when the class loads. The singleton from
 * getInstance must have initialize() called before pluginCnf or downloadFile; after destory()
 * those calls fail inside their try blocks and return null. genPluginParams builds the device
 * parameters shared by pluginCnf and genParamStr. Every public call catches exceptions, prints
 * them and returns null.
 */
package com.telledex.simpleplayer.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.DomainConfig;
import com.telledex.utils.HostUtils;
import com.telledex.utils.VersionUtils;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.Converter;
import retrofit.converter.GsonConverter;
import retrofit.http.GET;
import retrofit.http.Query;

public class LandeRelClient {

	/**
	 * Values sent as the "channel" query parameter, chosen in genPluginParams from the OTA build
	 * type.
	 */
	private static final String CHANNEL_RELEASE = "1";
	private static final String CHANNEL_BETA = "0";
	private static final String CHANNEL_DEVELOP = "2";
	
	public static final String TYPE_QIYIPLY = "1";
	public static final String TYPE_TVGPLY = "3";
	public static final String TYPE_HTMLAPI = "5";

	public static final String CODE_OK = "C000";
	public static final String CODE_ARG_ERR = "C001";
	public static final String CODE_NO_DATA = "C002";
	public static final String CODE_SVR_ERR = "C003";

	/**
	 * Applied as both the connect and the read timeout, i.e. 15 seconds each.
	 */
	private static final long TIMEOUT = 15 * 1000;
	private static final TimeUnit TIMEOUT_UNIT = TimeUnit.MILLISECONDS;
	private static final String LANDEREL_SERVER_HOST;

	static {
		// Read once at class initialisation, so a host change made later has no effect on this
		// adapter.
		LANDEREL_SERVER_HOST = DomainConfig.getInstance().getDomain(
				HostUtils.getLandeRelHostAfterReplaced());
	}

	private static LandeRelClient sInstance;

	/**
	 * Lazily creates the instance under the class lock; the instance returned is not initialised
	 * by this call.
	 */
	public synchronized static LandeRelClient getInstance() {
		if (sInstance == null) {
			sInstance = new LandeRelClient();
		}
		return sInstance;
	}

	private Gson mGson;
	private Converter mConvert;
	private OkClient mOkClient;
	private LandeRelService mLandeRelService;

	private LandeRelClient() {

	}

	public interface LandeRelService {
		@GET("/tvg/pluginCnf")
		PluginCnfInfo pluginCnf(@Query("platId") String platId,
				@Query("ybid") String ybid, @Query("ver") String ver,
				@Query("type") String type, @Query("channel") String channel);

		@GET("/tvg/downloadFile")
		DownloadFileInfo downloadFile(@Query("md5") String md5,
				@Query("v") String version);
	}

	/**
	 * Gson fills these public fields by matching JSON names.
	 */
	public static class PluginCnfInfo {
		public String code;
		public Data data;

		public static class Data {
			public String md5;
			public String url;
			public String pluginVer;
		}
	}

	public static class DownloadFileInfo {
		public long millis;
		public String code;
		public String msg;
		public Data data;

		public static class Data {
			public String url;
		}
	}

	/**
	 * Calling this again replaces the client and service with new ones. FULL log level logs whole
	 * requests and responses.
	 */
	public void initialize() {

		mGson = new Gson();
		mConvert = new GsonConverter(mGson);

		OkHttpClient okHttpClient = new OkHttpClient();
		okHttpClient.setConnectTimeout(TIMEOUT, TIMEOUT_UNIT);
		okHttpClient.setReadTimeout(TIMEOUT, TIMEOUT_UNIT);

		mOkClient = new OkClient(okHttpClient);

		RestAdapter ra = new RestAdapter.Builder().setEndpoint(LandeRelClient.LANDEREL_SERVER_HOST)
				.setLogLevel(RestAdapter.LogLevel.FULL)
				.setClient(mOkClient).setConverter(mConvert).build();

		mLandeRelService = ra.create(LandeRelService.class);
	}

	/**
	 * Only the client and service are cleared. Later service calls hit a NullPointerException that
	 * the callers catch, so they return null.
	 */
	public void destory() {
		mOkClient = null;
		mLandeRelService = null;
	}

	public String[] genPluginParams() {
		try {
			LandeRelFeatureUtils.getInstance().isDongle();
			String platId = String.valueOf(LandeRelFeatureUtils.getInstance()
					.getHardwareVersion());
			String ybid = CommonUtil.getDeviceId();
			String buildType = CommonUtil.getOTADebug();
			// Defaults to release "1". "beta" maps to "0" and "develop" to "2"; any other or empty
			// build type stays "1".
			String channel = CHANNEL_RELEASE;
			if (!TextUtils.isEmpty(buildType)) {
				if ("beta".equals(buildType)) {
					channel = CHANNEL_BETA;
				} else if ("develop".equals(buildType)) {
					channel = CHANNEL_DEVELOP;
				}
			}

			String ver = VersionUtils.getUseableVersionWithDot();
			// Index order is platId, ybid, ver, channel, and pluginCnf and genParamStr rely on it.
			return new String[] { platId, ybid, ver, channel };
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public PluginCnfInfo pluginCnf(String type) {
		PluginCnfInfo info = null;
		try {
			// If genPluginParams returned null, indexing throws, and the catch turns that into a
			// null result.
			String[] params = genPluginParams();
			info = mLandeRelService.pluginCnf(params[0], params[1], params[2],
					type, params[3]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	public DownloadFileInfo downloadFile(String md5) {
		DownloadFileInfo info = null;
		try {
			String ver = VersionUtils.getUseableVersionWithDot();
			info = mLandeRelService.downloadFile(md5, ver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	public String genParamStr(String type) {
		String ret = null;
		try {
			String[] params = genPluginParams();
			StringBuilder sb = new StringBuilder();
			// Joins the values in the pluginCnf query order with type before channel. Example:
			// "7", "abc", "1.2.3", type "5", channel "1" give "7,abc,1.2.3,5,1".
			sb.append(params[0]).append(",").append(params[1]).append(",")
					.append(params[2]).append(",").append(type).append(",")
					.append(params[3]);
			ret = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

}
