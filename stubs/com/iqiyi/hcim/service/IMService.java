/*
 * Stand-in for the IM connection SDK's com.iqiyi.hcim.service.IMService, which is not served:
 * gives the one IMBinder.
 */
package com.iqiyi.hcim.service;

public class IMService {

    private static final IMBinder sImBinder = new IMBinder();

    public static IMBinder getImBinder() {
        return sImBinder;
    }
}
