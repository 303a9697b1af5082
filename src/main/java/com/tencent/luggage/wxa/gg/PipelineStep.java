/*
 * Maps one step's input value to the output handed to the next step.
 */
package com.tencent.luggage.wxa.gg;

/**
 * One step of a pipeline.
 */
public interface PipelineStep<I, O> {
    O input(I i);
}
