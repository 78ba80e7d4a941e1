/*
 * Stand-in for the IM connection SDK's com.iqiyi.hcim.entity.HttpResult, which is not served:
 * an IM server answer {"code","data"}; code A00000 is success, data is read by a ResponseParser.
 */
package com.iqiyi.hcim.entity;

import com.iqiyi.hcim.http.ResponseParser;

import org.json.JSONObject;

public class HttpResult<T> {

    private static final String SUCCESS_CODE = "A00000";

    private String code;
    private String data;
    private T body;

    public static <T> HttpResult<T> fill(JSONObject object, ResponseParser<T> parser) {
        HttpResult<T> result = new HttpResult<T>();
        result.code = object.optString("code");
        result.data = object.optString("data", null);
        if (result.data != null && parser != null) {
            result.body = parser.parse(result.data);
        }
        return result;
    }

    public boolean isSuccess() {
        return SUCCESS_CODE.equals(code);
    }

    public String getData() {
        return data;
    }

    public T getBody() {
        return body;
    }
}
