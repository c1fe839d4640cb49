package com.ralvalor.pushsdk.http.bean;

/**
 * How many stored messages a delete removed.
 */
public class DelMsgResult {
    private int value;

    public DelMsgResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
