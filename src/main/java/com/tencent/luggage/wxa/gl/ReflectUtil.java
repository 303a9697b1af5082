/*
 * Reads a static field by name, private ones included, after lifting access checks. The null
 * receiver is what makes this a static read.
 */
package com.tencent.luggage.wxa.gl;

import java.lang.reflect.Field;

public class ReflectUtil {
    public static Object getStaticField(Class<?> cls, String name) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
