/*
 * Rewrites domain names in strings using origin-to-target rules, held in one process-wide
 * instance. Rules load on construction from a config file under the feature storage path, or from
 * the bundled asset when that file is absent. Each non-comment line has the form "origin|target".
 * Rules can then be added, replaced or removed at runtime. All access to the rule map is
 * synchronized on the instance.
 */
package com.telledex.utils;

import android.util.Log;

import com.telledex.utils.tvgfeature.LandeRelFeatureUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 域名配置文件
 * 
 */
public class DomainConfig {

    private static DomainConfig mInstance;

    private final String TAG = "DomainConfig";

    /**
     * Null until rules load or are set; removeAllReplacementRules sets it back to null.
     */
    private Map<String, String> mDomainReplacementMap;

    public DomainConfig() {
        loadReplacement();
    }

    /**
     * Lazy creation under the class lock, so the file or asset is read only when first requested.
     */
    public static synchronized DomainConfig getInstance() {
        if (mInstance == null) {
            mInstance = new DomainConfig();
        }
        return mInstance;
    }

    /**
     * 获取域名解析后的域名
     */
    public synchronized String getDomain(String originDomain) {
        // Returns the input unchanged when no rule matches, the map is null, or the input is null.
        String targetDomain = originDomain;
        if (mDomainReplacementMap != null && originDomain != null) {
            Set<String> set = mDomainReplacementMap.keySet();
            // HashMap iteration order is unspecified, so when several keys match, which rule wins
            // is not fixed.
            for (String replacementOrigin : set) {
                // Only the first occurrence of the key is checked; if that one fails the boundary
                // test, later occurrences are not tried.
                int indexStartPoint = originDomain.indexOf(replacementOrigin);
                if ((indexStartPoint > 0 && (('.' == originDomain
                        .charAt(indexStartPoint - 1)) || ('/' == originDomain
                        .charAt(indexStartPoint - 1)))) || indexStartPoint == 0) {
                    int indexEndPoint = indexStartPoint + replacementOrigin.length();
                    if (indexEndPoint == originDomain.length()
                            || (indexEndPoint < originDomain.length() && (('.' == originDomain
                                    .charAt(indexEndPoint)) || ('/' == originDomain
                                    .charAt(indexEndPoint))))) {
                        // String.replace swaps every occurrence of the key, not just the one that
                        // passed the boundary test.
                        targetDomain = originDomain.replace(replacementOrigin,
                                mDomainReplacementMap.get(replacementOrigin));
                        break;
                    }
                }
            }
        } else {
            // Reached only when the map is null or the input is null, not when a lookup simply
            // fails to match.
            Log.w(TAG, "[WARNING] Domain: " + originDomain + " not in replacement map");
        }
        Log.d(TAG, "parse origin domain: " + originDomain + " to target domain: " + targetDomain);
        return targetDomain;
    }

    /**
     * 加载域名替换规则
     */
    public synchronized void loadReplacement() {
        Log.d(TAG, "load replacement");
        BufferedReader reader = null;
        InputStream is = null;
        String str = null;
        InputStreamReader isReader = null;
        try {

            // The file in storage takes precedence over the bundled asset; the asset is only
            // opened when the file does not exist.
            String dataFileCachePath = LandeRelFeatureUtils.getInstance().getStoragePath()
                    + "/configs/domain.conf";
            File dataFileCache = new File(dataFileCachePath);
            if (dataFileCache.exists()) {
                Log.d(TAG, "found domain config at " + dataFileCachePath + " try loading");
                is = new FileInputStream(dataFileCache);
            } else {
                Log.d(TAG, "not found domain config at " + dataFileCachePath
                        + " try load from assert");
                is = ContextUtil.getContext().getAssets().open("domain.conf");
            }
            isReader = new InputStreamReader(is);
            reader = new BufferedReader(isReader);
            StringBuffer buffer = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines beginning with "#" are comments; blank lines are kept and later logged as
                // rule errors.
                if (!line.startsWith("#")) {
                    buffer.append(line + "\n");
                }
            }
            str = buffer.toString();
            // If reading failed, str stays null and goes to the empty check below.
            str = str.trim();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (isReader != null) {
                try {
                    isReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        try {

            if (StringUtils.isEmpty(str)) {
                Log.d(TAG, "domain config is empty, no domain replacement");
            } else {
                // Loaded rules are merged into any existing map, so calling again adds or
                // overwrites rules but never removes them.
                if (mDomainReplacementMap == null) {
                    mDomainReplacementMap = new HashMap<String, String>();
                }
                String[] rules = str.split("\n");
                for (String rule : rules) {
                    // Split takes a regex, hence the escaped pipe. A line like "a|" yields one
                    // part because trailing empties are dropped, so it is rejected.
                    String[] domains = rule.split("\\|");
                    if (domains.length == 2) {
                        String origin = domains[0];
                        String target = domains[1];
                        mDomainReplacementMap.put(origin, target);
                        Log.d(TAG, "replacement appended: " + origin + " -> " + target);
                    } else {
                        Log.d(TAG, "replacement rule error: " + rule);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置替换规则
     * 
     * @param originDomain 源域名
     * @param targetDomain 目标域名
     */
    public synchronized void setReplacementRules(String originDomain, String targetDomain) {
        if (mDomainReplacementMap == null) {
            mDomainReplacementMap = new HashMap<String, String>();
        }
        // An existing rule for the same origin is overwritten, with the old and new mapping
        // logged.
        if (mDomainReplacementMap.containsKey(originDomain)) {
            Log.d(TAG,
                    "Rule existed: " + originDomain + " -> "
                            + mDomainReplacementMap.get(originDomain) + "\nUpdate to: "
                            + originDomain + "  -> " + targetDomain);
        }
        mDomainReplacementMap.put(originDomain, targetDomain);
    }

    /**
     * 清除所有替换规则
     */
    public synchronized void removeAllReplacementRules() {
        // Nulls the map so getDomain takes its warning path; an already empty map is left as it
        // is.
        if (mDomainReplacementMap != null && !mDomainReplacementMap.isEmpty()) {
            mDomainReplacementMap.clear();
            mDomainReplacementMap = null;
        }
    }

    /**
     * 删去替换规则
     * 
     * @param originDomain 替换规则的源域名
     * @return 是否删除成功
     */
    public synchronized boolean removeReplacementRules(String originDomain) {
        // False when there are no rules or the origin has no rule; true only when a mapping was
        // actually removed.
        return mDomainReplacementMap != null
                && !mDomainReplacementMap.isEmpty()
                && mDomainReplacementMap.remove(originDomain) != null;

    }
}
