package com.ralvalor.pushsdk.http.bean;

import com.google.gson.JsonElement;

/**
 * The body of a successful web API answer: {"data": ...}, the call's own result. A failed answer
 * carries its ErrorBean instead.
 */
public class ResponseBean {
    private JsonElement data;
    private ErrorBean error;

    public ResponseBean() {
    }

    public ResponseBean(JsonElement data) {
        this.data = data;
    }

    public JsonElement getData() {
        return data;
    }

    public ErrorBean getError() {
        return error;
    }

    public void setError(ErrorBean error) {
        this.error = error;
    }
}
