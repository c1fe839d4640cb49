package com.ralvalor.pushsdk.http.bean;

/**
 * The body of a web API answer whose status is not 2xx.
 */
public class ErrorBean {
    private int code;
    private String message;

    public ErrorBean(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
