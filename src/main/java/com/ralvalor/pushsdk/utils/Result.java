/*
 * Built only through success or error, with every field final. A success carries code 0 and a null
 * message; an error carries null data. A success can also hold null data, so only isError tells
 * the two apart reliably.
 */
package com.ralvalor.pushsdk.utils;

/**
 * The outcome of a web API call: its data, or an error code and message.
 */
public class Result<T> {
    private final boolean error;
    private final int resultCode;
    private final String message;
    private final T data;

    private Result(boolean error, int resultCode, String message, T data) {
        this.error = error;
        this.resultCode = resultCode;
        this.message = message;
        this.data = data;
    }

    public static <T> Result<T> success(T data) {
        // Code 0 does not mark success, because error accepts 0 as well.
        return new Result<>(false, 0, null, data);
    }

    public static <T> Result<T> error(int resultCode, String message) {
        return new Result<>(true, resultCode, message, null);
    }

    public boolean isError() {
        return error;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
