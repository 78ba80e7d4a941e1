/*
 * Stand-in for the IM connection SDK's com.iqiyi.hcim.entity.BaseError, which is not served:
 * an error reported by the IM server.
 */
package com.iqiyi.hcim.entity;

public class BaseError {

    private final String code;
    private final String message;

    public BaseError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "BaseError{code=" + code + ", message=" + message + "}";
    }
}
