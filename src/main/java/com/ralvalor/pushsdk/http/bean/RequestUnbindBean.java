package com.ralvalor.pushsdk.http.bean;

/**
 * Marks an unbinding request, which HttpManager posts to the unbinding address.
 */
public class RequestUnbindBean extends RequestBean {
}
