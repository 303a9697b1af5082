package com.tencent.luggage.wxa.gg;

/**
 * A pipeline: each step takes the value the one before gave, in order, on the calling thread.
 */
public class e<T> {
    private final T value;

    private e(T value) {
        this.value = value;
    }

    public static <T> e<T> a(T value) {
        return new e<>(value);
    }

    public <O> e<O> a(com.tencent.luggage.wxa.gg.a<? super T, O> step) {
        return new e<>(step.input(value));
    }

    public T b() {
        return value;
    }
}
