/*
 * The policy is asked per key. getPolicyInfo gives the key's info, checkAvailable says whether the
 * task may run, and nextDelay gives its wait in the requested unit.
 */
package com.tencent.luggage.wxa.gj;

import com.tencent.luggage.wxa.gi.PolicyInfo;

import java.util.concurrent.TimeUnit;

/**
 * Decides whether a due task may run now, and if not, how long it waits; a negative delay gives
 * it up.
 */
public interface SchedulePolicy {
    PolicyInfo getPolicyInfo(String key);

    long nextDelay(PolicyInfo info, TimeUnit unit);

    boolean checkAvailable(PolicyInfo info);
}
