package com.ralvalor.pushsdk.http.bean;

/**
 * Base of every web API request. HttpManager.getRequest picks the HTTP method from the subclass
 * and sends the fields that the subclass declares as the JSON body; this base holds none.
 */
public class RequestBean {
}
