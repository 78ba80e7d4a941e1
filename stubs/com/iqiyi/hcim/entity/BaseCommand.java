/*
 * Stand-in for the IM connection SDK's com.iqiyi.hcim.entity.BaseCommand, which is not served:
 * a command from the IM server.
 */
package com.iqiyi.hcim.entity;

public class BaseCommand {

    private final String body;

    public BaseCommand(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
