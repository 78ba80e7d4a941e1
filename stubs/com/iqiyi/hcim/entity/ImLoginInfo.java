/*
 * Stand-in for the IM connection SDK's com.iqiyi.hcim.entity.ImLoginInfo, which is not served:
 * the user id and token to sign in with.
 */
package com.iqiyi.hcim.entity;

public class ImLoginInfo {

    public enum LoginType {
        manual
    }

    private final String userId;
    private final String token;
    private final LoginType loginType;

    public ImLoginInfo(String userId, String token, LoginType loginType) {
        this.userId = userId;
        this.token = token;
        this.loginType = loginType;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
