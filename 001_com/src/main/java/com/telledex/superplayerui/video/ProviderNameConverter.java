/*
 * Turns a provider key into its localized display name, read from string resources through
 * StringUtils. A null, empty or unknown key yields null, so only listed keys produce a name.
 */
package com.telledex.superplayerui.video;

import android.text.TextUtils;

import com.telledex.mediacenter.R;
import com.telledex.utils.StringUtils;

public class ProviderNameConverter {
	/**
	 * Keys are matched exactly and case-sensitively, so "Youku" returns null. Several keys share
	 * one name: "APP_bilibili" and "bilibili" give the same resource, as do "mgtv", "mgtvapp" and
	 * "APP_mgtv". A null or empty key returns null before any comparison.
	 */
	public static String getProviderName(String provider) {
		if (TextUtils.isEmpty(provider))
			return null;

		if("tencent".equals(provider)){
        	return StringUtils.getString(R.string.video_provider_tencent);
        }else if("youku".equals(provider)) {
        	return StringUtils.getString(R.string.video_provider_youku);
        } else if("tudou".equals(provider)) {
        	return StringUtils.getString(R.string.video_provider_tudou);
        } else if("pptv".equals(provider)) {
        	return StringUtils.getString(R.string.video_provider_pptv);
        } else if("letv".equals(provider)) {
        	return StringUtils.getString(R.string.video_provider_letv);
        } else if("acfun".equals(provider)) {
        	return StringUtils.getString(R.string.video_provider_acfun);
        } else if("APP_bilibili".equals(provider)) {
        	return StringUtils.getString(R.string.video_provider_bilibili);
        } else if("bilibili".equals(provider)) {
        	return StringUtils.getString(R.string.video_provider_bilibili);
        } else if("mgtv".equals(provider)) {
        	return StringUtils.getString(R.string.video_provider_mgtv);
        } else if("mgtvapp".equals(provider)) {
        	return StringUtils.getString(R.string.video_provider_mgtv);
        } else if("APP_mgtv".equals(provider)) {
        	return StringUtils.getString(R.string.video_provider_mgtv);
        } else if("sohu".equals(provider)) {
        	return StringUtils.getString(R.string.video_provider_sohu);
        } else if("iqiyi".equals(provider)) {
        	return StringUtils.getString(R.string.video_provider_iqiyi);
        } else if("cbox".equals(provider)) {
        	return StringUtils.getString(R.string.video_provider_cbox);
        } else if("letvsport".equals(provider)) {
        	return StringUtils.getString(R.string.video_provider_letvsport);
        } else if("lovev".equals(provider)) {
        	return StringUtils.getString(R.string.video_provider_lovev);
        } else if("baiduyun".equals(provider)) {
			// The branches from here on follow the same pattern of one key to one string resource.
			return StringUtils.getString(R.string.video_provider_baiduyun);
        } else if("zhibo".equals(provider)) {
			return StringUtils.getString(R.string.video_provider_zhibo);
		} else if("jiliguala".equals(provider)) {
			return StringUtils.getString(R.string.video_provider_jiliguala);
        } else if("local".equals(provider)) {
			return StringUtils.getString(R.string.video_provider_local);
        } else if("wolive".equals(provider)) {
			// The key "wolive" maps to the video_provider_wovideo resource, whose name differs
			// from the key.
			return StringUtils.getString(R.string.video_provider_wovideo);
        } else if("pandatv".equals(provider)) {
			return StringUtils.getString(R.string.video_provider_pandatv);
        } else if("hanjutv".equals(provider)) {
			return StringUtils.getString(R.string.video_provider_hanjutv);
        } else if("renrentv".equals(provider)) {
			return StringUtils.getString(R.string.video_provider_renrentv);
        }else{
        	return null;
        }
	}
}
