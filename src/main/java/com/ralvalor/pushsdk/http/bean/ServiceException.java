package com.ralvalor.pushsdk.http.bean;

/**
 * A web API call that failed before an answer could be read.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int code;

    private ServiceException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public static ServiceException create(int code, String message, Throwable cause) {
        return new ServiceException(code, message, cause);
    }

    public int getCode() {
        return code;
    }
}
