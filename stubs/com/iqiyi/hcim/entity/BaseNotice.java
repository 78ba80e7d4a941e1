/*
 * Stand-in for the IM connection SDK's com.iqiyi.hcim.entity.BaseNotice, which is not served:
 * a notice between two IM users, its body typed by the custom type.
 */
package com.iqiyi.hcim.entity;

public class BaseNotice {

    private final String body;
    private String customType;
    private String from;
    private String to;

    public BaseNotice(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public String getCustomType() {
        return customType;
    }

    public void setCustomType(String customType) {
        this.customType = customType;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }
}
