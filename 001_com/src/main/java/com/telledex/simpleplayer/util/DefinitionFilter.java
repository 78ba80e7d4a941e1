/*
 * Builds and queries a set of integer definition codes that playback may use.
 * filterCloudDefinitionList fills the set from the stored VIP or non-VIP list, or from a fixed
 * default list when none is stored. It drops codes for which VideoDefinition.isQiyi4K is true
 * unless the device checks pass, then adds the H265 whitelist codes, then adds each paired base
 * code. In evaluation or factory mode it loads a fixed full list instead. isAllowed and
 * getHighestAllowedDefinition only read the public mAllowedDefinitions field, and they treat a
 * null or empty set as no restriction.
 */
package com.telledex.simpleplayer.util;

import com.telledex.simpleplayer.VideoDefinition;
import com.telledex.simpleplayer.core.util.PLog;
import com.telledex.utils.CommonUtil;
import com.telledex.utils.PlayerConfigUtils;
import com.telledex.utils.SharePrefereceUtil;
import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.util.HashSet;

public class DefinitionFilter {
	private static final String TAG = "DefinitionFilter";
	public HashSet<Integer> mAllowedDefinitions;

	public void enableAllDefinition() {
		PLog.d(TAG, "enableAllDefinition");
		mAllowedDefinitions = new HashSet<Integer>();
		int[] allDefs = { 96, 1, 2, 3, 4, 5, 10, 14, 15, 16, 17, 18, 19, 20,
				21, 24, 25 };

		for (int i = 0; i < allDefs.length; i++) {
			mAllowedDefinitions.add(allDefs[i]);
		}
	}

	public void filterCloudDefinitionList(boolean isVip) {
		PLog.d(TAG, "filterCloudDefinitionList isVip=" + isVip);
		if (SharePrefereceUtil.getInstance().isEvaluationMode()
				|| CommonUtil.isFactoryMode()) {
			enableAllDefinition();
			return;
		}
		// Readers see null until the new set is assigned below, and isAllowed treats null as
		// allowing every code.
		mAllowedDefinitions = null;

		int[] allowedDefs;
		if (isVip) {
			allowedDefs = SharePrefereceUtil.getInstance()
					.getCloudDefinitionListVip();
		} else {
			allowedDefs = SharePrefereceUtil.getInstance()
					.getCloudDefinitionListNoneVip();
		}
		// With no stored list, the eleven-code default is used instead.
		if (allowedDefs == null) {
			int[] defaultDefs = { 96, 1, 2, 3, 4, 5, 10, 14, 15, 16, 20 };
			allowedDefs = defaultDefs;
		}

		mAllowedDefinitions = new HashSet<Integer>();
		for (int i = 0; i < allowedDefs.length; i++) {
			// A code for which isQiyi4K is true is kept without checks on a non-dongle device
			// whose player supports 4K. Otherwise it is kept only when 4K is supported and a 4K TV
			// is connected.
			if (VideoDefinition.isQiyi4K(allowedDefs[i])) {
				if (LandeRelFeatureUtils.getInstance().isDongle()
						|| !PlayerConfigUtils.is4KPlayerSupport()) {
					if (LandeRelFeatureUtils.getInstance().is4KSupported()
							&& CommonUtil.isConnected4KTV()) {
						mAllowedDefinitions.add(allowedDefs[i]);
					}
				} else {
					mAllowedDefinitions.add(allowedDefs[i]);
				}
			} else {
				mAllowedDefinitions.add(allowedDefs[i]);
			}
		}
		// The whitelist is added before checkDefinitionList so that the codes it adds (24, 25, 21,
		// 17, 18, 19) also bring in their paired codes.
		addPumaWhitelistConfig();

		PLog.d(TAG, "allowedDefs=" + mAllowedDefinitions);
		checkDefinitionList();
	}

	/**
	 * With a null or empty set, the result is 5. With 18 present, the result is 18. If 5 is
	 * present, it stays 5. Otherwise the first present code in the order 17, 4, 3, 21, 2, 25, 1,
	 * 24 is returned, falling back to 96. For example, {96, 1, 2, 3} gives 3.
	 */
	public int getHighestAllowedDefinition() {
		int maxDef = 5;

		if (mAllowedDefinitions != null && mAllowedDefinitions.size() > 0) {
			if (mAllowedDefinitions.contains(18)) {
				maxDef = 18;
			} else if (!mAllowedDefinitions.contains(5)) {
				maxDef = mAllowedDefinitions.contains(17) ? 17
						: mAllowedDefinitions.contains(4) ? 4
						: mAllowedDefinitions.contains(3) ? 3
						: mAllowedDefinitions.contains(21) ? 21
						: mAllowedDefinitions.contains(2) ? 2
						: mAllowedDefinitions.contains(25) ? 25
						: mAllowedDefinitions.contains(1) ? 1
						: mAllowedDefinitions.contains(24) ? 24
						: 96;
			}
		}
		return maxDef;
	}

	public boolean isAllowed(int definition) {
		PLog.d(TAG, "isAllowed=" + mAllowedDefinitions);
		boolean ret = false;
		// An empty set counts like null here, so an empty result from filtering allows every code
		// instead of none.
		if (mAllowedDefinitions != null && mAllowedDefinitions.size() > 0) {
			ret = mAllowedDefinitions.contains(definition);
		} else {
			// 接口还未设置时，允许所有清晰度
			ret = true;
		}
		return ret;
	}

	// 允许某清晰度时，同时允许其对应的基础清晰度
	private void checkDefinitionList() {
		// Each pairing is one-way: 17 adds 4, but 4 adds nothing. The set must be non-null, which
		// holds because the only caller runs this after assigning it.
		if (mAllowedDefinitions.contains(24)) {
			mAllowedDefinitions.add(96);
		}
		if (mAllowedDefinitions.contains(25)) {
			mAllowedDefinitions.add(1);
		}
		if (mAllowedDefinitions.contains(21)) {
			mAllowedDefinitions.add(2);
		}
		if (mAllowedDefinitions.contains(17)) {
			mAllowedDefinitions.add(4);
		}
		if (mAllowedDefinitions.contains(18)) {
			mAllowedDefinitions.add(5);
		}
		if (mAllowedDefinitions.contains(19)) {
			mAllowedDefinitions.add(10);
		}
	}

	private void addPumaWhitelistConfig() {
		PLog.d(TAG, "isH265Support=" + PlayerConfigUtils.isH265Support()
				+ " is4KSupportFromPuma=" + PlayerConfigUtils.is4KSupportFromPuma());
		boolean isDongle = LandeRelFeatureUtils.getInstance().isDongle();
		// These codes are added whatever the stored list said, but only on non-dongle devices with
		// H265 support. Code 19 additionally needs is4KSupportFromPuma.
		if (!isDongle && PlayerConfigUtils.isH265Support()) {
			mAllowedDefinitions.add(24);
			mAllowedDefinitions.add(25);
			mAllowedDefinitions.add(21);
			mAllowedDefinitions.add(17);
			mAllowedDefinitions.add(18);

			if (PlayerConfigUtils.is4KSupportFromPuma()) {
				mAllowedDefinitions.add(19);
			}
		}
	}
}
