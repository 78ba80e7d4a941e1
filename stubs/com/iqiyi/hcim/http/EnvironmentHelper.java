/*
 * Stand-in for the IM connection SDK's com.iqiyi.hcim.http.EnvironmentHelper, which is not
 * served: the default api and history hosts, here the IM host of HCConfig (one server).
 */
package com.iqiyi.hcim.http;

import com.iqiyi.hcim.core.im.HCSDK;

public class EnvironmentHelper {

    public static String getApiHost() {
        return HCSDK.INSTANCE.getConfig().getHost();
    }

    public static String getHistoryHost() {
        return HCSDK.INSTANCE.getConfig().getHost();
    }
}
