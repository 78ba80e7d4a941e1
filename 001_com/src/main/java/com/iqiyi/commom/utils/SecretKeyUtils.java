/*
 * Signs a parameter set by sorting the entries by key, dropping any existing "sign" entry, and
 * joining them as key=value| pairs. The secret key is appended and the string is hashed with
 * PushUtils.encodeMD5. The list overload copies its pairs into a map and delegates, so both
 * overloads sign the same pairs identically.
 */
package com.iqiyi.commom.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.http.NameValuePair;

public class SecretKeyUtils {

    /**
     * 签名
     */
    public static String sign(Map<String, String> params, String secretKey) {
        String sign = null;
        // Returns null when the params are null or empty or the secret key is empty.
        if (null != params && params.size() != 0 && !TextUtils.isEmpty(secretKey)) {
            SortedMap<String, String> sParams = new TreeMap<>(params);
            sParams.remove("sign");
            StringBuilder sb = new StringBuilder();
            for (String key : sParams.keySet()) {
                String value = sParams.get(key);
                value = TextUtils.isEmpty(value) ? "" : value;
                // Null or empty values become "", so for {b=2, a=null} and key k the hashed string
                // is a=|b=2|k.
                sb.append(key).append("=").append(value).append("|");
            }
            sb.append(secretKey);
            sign = PushUtils.encodeMD5(sb.toString());
        }
        return sign;
    }


    /**
     * 签名
     */
    public static String sign(List<NameValuePair> nameValuePairs, String secretKey) {
        String sign = null;
        if (null != nameValuePairs && nameValuePairs.size() != 0 && !TextUtils.isEmpty(secretKey)) {

            Map<String, String> stringMap = new HashMap<>();
            for (NameValuePair item : nameValuePairs) {
                // A later pair with the same name overwrites an earlier one.
                stringMap.put(item.getName(), item.getValue());
            }

            sign = sign(stringMap, secretKey);
        }
        return sign;
    }

}
