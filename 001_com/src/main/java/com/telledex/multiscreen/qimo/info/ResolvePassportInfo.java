/*
 * Keeps just a code and a value string taken from a passport response.
 */
package com.telledex.multiscreen.qimo.info;

/**
 * <p>Description: 该类用来存储passport服务器返回的信息的一部分</p>
 */
public class ResolvePassportInfo {

    public String code;
    public String value;
}
