package com.ralvalor.pushsdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared pools for background work.
 */
public class XDJAExecutorService {

    /**
     * Web API calls of the push service; two at a time, the rest wait their turn.
     */
    public static final ExecutorService BUSINESS_LIMITED_TASK_EXECUTOR = Executors.newFixedThreadPool(2);
}
