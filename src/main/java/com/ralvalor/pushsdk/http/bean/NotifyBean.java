package com.ralvalor.pushsdk.http.bean;

/**
 * A notification as it arrives on the broker ({"type": ..., "context": ...}), and as it is handed
 * on to the app with the topic, package and app id it belongs to.
 */
public class NotifyBean {
    private int type;
    private String context;
    private long id;
    private long exp;
    private String topic;
    private String pg;
    private String appId;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setExp(long exp) {
        this.exp = exp;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getPg() {
        return pg;
    }

    public void setPg(String pg) {
        this.pg = pg;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
