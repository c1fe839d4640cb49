package com.ralvalor.pushsdk.http.bean;

/**
 * A page of stored messages, oldest first.
 */
public class RequestMsgResult {
    private MsgBean[] data;

    public RequestMsgResult(MsgBean[] data) {
        this.data = data;
    }

    public MsgBean[] getData() {
        return data;
    }
}
