/*
 * Wraps one value and applies steps eagerly. Each then calls the step at once and returns a new
 * Pipeline with its output, leaving this one as it was.
 */
package com.tencent.luggage.wxa.gg;

/**
 * A pipeline: each step takes the value the one before gave, in order, on the calling thread.
 */
public class Pipeline<T> {
    private final T value;

    private Pipeline(T value) {
        this.value = value;
    }

    public static <T> Pipeline<T> of(T value) {
        return new Pipeline<>(value);
    }

    public <O> Pipeline<O> then(PipelineStep<? super T, O> step) {
        return new Pipeline<>(step.input(value));
    }

    public T get() {
        return value;
    }
}
