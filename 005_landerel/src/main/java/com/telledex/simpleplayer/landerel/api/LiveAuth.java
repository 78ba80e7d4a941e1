/*
 * Package-private holder of three string fields (rid, sign, time), with no behaviour.
 */
package com.telledex.simpleplayer.landerel.api;

class LiveAuth {
    String rid;
    String sign;
    String time;
}
