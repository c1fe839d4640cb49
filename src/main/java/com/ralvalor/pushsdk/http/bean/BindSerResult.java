package com.ralvalor.pushsdk.http.bean;

/**
 * The answer to a bind: 1 when the connection id was bound, else 0.
 */
public class BindSerResult {
    private int value;

    public BindSerResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
