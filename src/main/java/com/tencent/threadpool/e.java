package com.tencent.threadpool;

import java.util.concurrent.RejectedExecutionHandler;

/**
 * Handles a task that a forked executor can't take.
 */
public interface e extends RejectedExecutionHandler {
}
