package com.tencent.luggage.wxa.gi;

import com.tencent.threadpool.d;

import java.util.HashMap;
import java.util.Map;

public class h_2 {
    public static class a_4 {
        /**
         * A copy of the running-task counts by key.
         */
        public static Map<String, Integer> a() {
            return new HashMap<>(d.a.RUNNING);
        }
    }
}
