// Stand-in for the ERP Web API SDK's identity: server, login and connection settings of a client.
package com.kingdee.bos.webapi.entity;

public class IdentifyInfo {
    private String serverUrl;
    private String userName;
    private String appId;
    private String appSecret;
    private String dCID;
    private int lCID = 2052;
    private String orgNum;
    private int connectTimeout = 120;
    private int requestTimeout = 120;
    private int stockTimeout = 180;
    private String proxy;

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getdCID() {
        return dCID;
    }

    public void setdCID(String dCID) {
        this.dCID = dCID;
    }

    public int getlCID() {
        return lCID;
    }

    public void setlCID(int lCID) {
        this.lCID = lCID;
    }

    public String getOrgNum() {
        return orgNum;
    }

    public void setOrgNum(String orgNum) {
        this.orgNum = orgNum;
    }

    /** Seconds. */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /** Seconds. */
    public int getRequestTimeout() {
        return requestTimeout;
    }

    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    public void setStockTimeout(int stockTimeout) {
        this.stockTimeout = stockTimeout;
    }

    /** host:port of an HTTP proxy. */
    public String getProxy() {
        return proxy;
    }

    public void setProxy(String proxy) {
        this.proxy = proxy;
    }
}
