/*
 * One global listener slot; tests set it and clear it back to null.
 */
package com.tencent.threadpool.factory;

import com.tencent.luggage.wxa.gh.ExperienceListener;

public class ExperienceHolder {
    public static ExperienceListener listener;
}
