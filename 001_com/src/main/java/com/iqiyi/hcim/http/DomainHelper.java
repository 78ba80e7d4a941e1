/*
 * Resolves the connector, api and history hosts the SDK uses. Only for the "hotchat" business does
 * update() fetch a host set over HTTP, persist the raw data to preferences and cache the parsed
 * result in sDomain. Otherwise getDomain() serves the cached value, then the stored preferences,
 * then defaults from HCConfig and EnvironmentHelper. Other businesses always get those defaults.
 * connector(), api() and history() all read through getDomain().
 */
package com.iqiyi.hcim.http;

import android.text.TextUtils;

import com.iqiyi.hcim.core.im.HCConfig;
import com.iqiyi.hcim.core.im.HCSDK;
import com.iqiyi.hcim.entity.HttpResult;
import com.iqiyi.hcim.utils.HCPrefUtils;
import com.iqiyi.hcim.utils.L;
import com.iqiyi.hcim.utils.http.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DomainHelper {

    /**
     * Cache shared by update() and getDomain(); it stays null until one of them fills it.
     */
    private static KeplerDomain sDomain;

    public static boolean update() {
        boolean update = false;
        final HCConfig config = HCSDK.INSTANCE.getConfig();
        String biz = config.getBusiness();
        if(isPermit(biz)) {
            String ip = config.getHost();
            String url =  String.format("http://%s/apis/public/hosts/dc?domain=%s&ip=%s", "domain-lookup.example", biz, ip);
            L.d("DomainHelper update, url: " + url);
            String res = HttpUtils.doGetRequestForString(url);
            L.d("DomainHelper update, res: " + res);
            try {
                JSONObject object = new JSONObject(res);
                // The parser callback turns the response data into a KeplerDomain through parse(),
                // which yields null for empty or malformed data.
                HttpResult<KeplerDomain> httpResult = HttpResult.fill(object, new ResponseParser<KeplerDomain>() {
                    @Override
                    public KeplerDomain parse(String data) {
                        return DomainHelper.parse(data);
                    }
                });
                if (httpResult.isSuccess() && httpResult.getBody() != null) {
                    // The raw data is persisted so that getDomain() can rebuild sDomain from
                    // preferences while sDomain is still null.
                    HCPrefUtils.setDomain(HCSDK.INSTANCE.getSDKContext(), httpResult.getData());
                    sDomain = httpResult.getBody();
                    // True only when the new connector differs from the configured host, e.g. host
                    // A and connector B gives true; any exception leaves false.
                    update = !ip.equals(sDomain.connector);
                }
            } catch(Exception e) {
                L.w(e);
            }
        }
        return update;
    }

    private static KeplerDomain parse(String result) {
        try {
            if (!TextUtils.isEmpty(result)) {
                KeplerDomain response = new KeplerDomain();
                JSONObject object = new JSONObject(result);
                // optString does not return null for missing keys, so a parsed domain never holds
                // null fields.
                response.connector = object.optString("connector");
                response.api = object.optString("api");
                response.history = object.optString("history");
                return response;
            }
        } catch (JSONException e) {
            L.w(e);
        }
        return null;
    }

    private static KeplerDomain getDomain() {
        String biz = HCSDK.INSTANCE.getConfig().getBusiness();
        if(!isPermit(biz)) {
            // Non-permitted businesses rebuild the defaults on every call, overwriting any cached
            // value.
            sDomain = getDefaultDomain();
            return sDomain;
        } else {
            if(sDomain == null) {
                String domainJson = HCPrefUtils.getDomain(HCSDK.INSTANCE.getSDKContext());
                KeplerDomain domain = parse(domainJson);
                // Falls back to defaults when nothing is stored or the stored JSON fails to parse.
                if (domain == null) {
                    domain = getDefaultDomain();
                }
                sDomain = domain;
            }
            return sDomain;
        }
    }

    private static KeplerDomain getDefaultDomain() {
        KeplerDomain domain = new KeplerDomain();
        domain.connector = HCSDK.INSTANCE.getConfig().getHost();
        domain.api = EnvironmentHelper.getApiHost();
        domain.history = EnvironmentHelper.getHistoryHost();
        return domain;
    }

    public static String connector() {
        return getDomain().connector;
    }

    public static String api() {
        return getDomain().api;
    }

    static String history() {
        return getDomain().history;
    }

    private static boolean isPermit(String biz) {
        return "hotchat".equals(biz);
    }

    private static class KeplerDomain {
        private String connector;
        private String api;
        private String history;
    }
}
