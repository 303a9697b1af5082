/*
 * Takes a snapshot of the running-task counts. The copy goes into a new HashMap, so later changes
 * to the live map don't show in it.
 */
package com.tencent.luggage.wxa.gi;

import com.tencent.threadpool.PoolSupport;

import java.util.HashMap;
import java.util.Map;

public class TaskDump {
    public static class Running {
        /**
         * A copy of the running-task counts by key.
         */
        public static Map<String, Integer> counts() {
            return new HashMap<>(PoolSupport.RunningTasks.RUNNING);
        }
    }
}
