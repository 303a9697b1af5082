/*
 * Holds the stock schedule policy, which never holds a due task back.
 */
package com.tencent.luggage.wxa.gi;

import com.tencent.luggage.wxa.gj.SchedulePolicy;
import com.tencent.threadpool.TaskState;

import java.util.concurrent.TimeUnit;

public class SchedulePolicies {
    /**
     * One shared answer for every key, always reporting WAITING.
     */
    private static final PolicyInfo ALWAYS = () -> TaskState.WAITING;

    /**
     * Lets every task run when it is due.
     */
    public static final SchedulePolicy DEFAULT_POLICY = new SchedulePolicy() {
        @Override
        public PolicyInfo getPolicyInfo(String key) {
            return ALWAYS;
        }

        @Override
        public long nextDelay(PolicyInfo info, TimeUnit unit) {
            // Zero, so no extra wait is asked for in any unit.
            return 0;
        }

        @Override
        public boolean checkAvailable(PolicyInfo info) {
            return true;
        }
    };
}
