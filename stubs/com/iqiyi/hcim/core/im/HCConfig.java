/*
 * Stand-in for the IM connection SDK's com.iqiyi.hcim.core.im.HCConfig, which is not served:
 * the settings the app hands to HCSDK. Only the members the project calls.
 */
package com.iqiyi.hcim.core.im;

import com.iqiyi.hcim.connector.Connector;

public class HCConfig {

    private String host;
    private int port;
    private boolean debuggerEnable;
    private boolean alwaysKeepAlive;
    private String resource;
    private String business;
    private String serviceName;
    private String directory;
    private String uniqueId;
    private String clientVersion;
    private Connector.SaslType authType = Connector.SaslType.PLAIN;
    private boolean allowBackup;
    private String processName;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setDebuggerEnable(boolean debuggerEnable) {
        this.debuggerEnable = debuggerEnable;
    }

    public boolean isAlwaysKeepAlive() {
        return alwaysKeepAlive;
    }

    public void setAlwaysKeepAlive(boolean alwaysKeepAlive) {
        this.alwaysKeepAlive = alwaysKeepAlive;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getBusiness() {
        return business;
    }

    public void setBusiness(String business) {
        this.business = business;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public Connector.SaslType getAuthType() {
        return authType;
    }

    public void setAuthType(Connector.SaslType authType) {
        this.authType = authType;
    }

    public void setAllowBackup(boolean allowBackup) {
        this.allowBackup = allowBackup;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }
}
