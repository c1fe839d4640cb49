package com.ralvalor.pushsdk.http.bean;

/**
 * One message: its id, its content and its expiry.
 */
public class MsgBean {
    private long id;
    private String con;
    private long exp;

    public MsgBean(long id, String con, long exp) {
        this.id = id;
        this.con = con;
        this.exp = exp;
    }

    public long getId() {
        return id;
    }

    public String getCon() {
        return con;
    }

    public long getExp() {
        return exp;
    }
}
