/*
 * Holds ho, po, cid and k, which have no setters, plus three connect options that stay false or
 * zero until their setters run. PushRequestManager.getConnid builds it with Gson from the answer's
 * data, so the JSON keys must match these field names.
 */
package com.ralvalor.pushsdk.http.bean;

/**
 * The broker address, client id and key that coninfo hands out, and the connect options that
 * MqttConnection sets on it.
 */
public class Mosquito {
    /**
     * Gson fills these four fields by name from the JSON, so no setter is needed to give them
     * values.
     */
    private String ho;
    private String po;
    private String cid;
    private String k;
    private boolean cleanSession;
    private int keepalive;
    private int connectionTimeout;

    public Mosquito(String ho, String po, String cid, String k) {
        this.ho = ho;
        this.po = po;
        this.cid = cid;
        this.k = k;
    }

    public String getHo() {
        return ho;
    }

    public String getPo() {
        return po;
    }

    public String getCid() {
        return cid;
    }

    public String getK() {
        return k;
    }

    public boolean isCleanSession() {
        return cleanSession;
    }

    public void setCleanSession(boolean cleanSession) {
        this.cleanSession = cleanSession;
    }

    public int getKeepalive() {
        return keepalive;
    }

    public void setKeepalive(int keepalive) {
        this.keepalive = keepalive;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * Prints ho, po and cid but leaves k out, so a logged Mosquito does not show k.
     */
    @Override
    public String toString() {
        return "Mosquito{ho=" + ho + ", po=" + po + ", cid=" + cid + "}";
    }
}
