/*
 * Every field is a String, startId and quantity included, so the caller formats numbers as text
 * before setting them. Unset fields stay null.
 */
package com.ralvalor.pushsdk.http.bean;

/**
 * Deletes a topic's stored messages from startId on, at most quantity of them.
 */
public class RequestDelMsgBean extends RequestBean {
    private String appId;
    private String topic;
    /**
     * Together with quantity, this bounds the delete. For startId "10" and quantity "5", at most
     * five messages from id 10 on are removed.
     */
    private String startId;
    /**
     * Set-only, like devType on the bind request.
     */
    private String devType;
    private String quantity;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getStartId() {
        return startId;
    }

    public void setStartId(String startId) {
        this.startId = startId;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }
}
