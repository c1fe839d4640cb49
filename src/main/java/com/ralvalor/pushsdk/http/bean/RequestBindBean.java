/*
 * Filled through setters before it is sent. Any field left unset stays null.
 */
package com.ralvalor.pushsdk.http.bean;

/**
 * Binds a connection id to the app and user that own it.
 */
public class RequestBindBean extends RequestBean {
    private String appId;
    private String connId;
    private String userId;
    /**
     * Has a setter but no getter, so any code that sends it must read the field itself.
     */
    private String devType;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getConnId() {
        return connId;
    }

    public void setConnId(String connId) {
        this.connId = connId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }
}
