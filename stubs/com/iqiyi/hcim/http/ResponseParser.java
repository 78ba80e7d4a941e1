/*
 * Stand-in for the IM connection SDK's com.iqiyi.hcim.http.ResponseParser, which is not served:
 * reads the data of an HttpResult.
 */
package com.iqiyi.hcim.http;

public interface ResponseParser<T> {
    T parse(String data);
}
