/*
 * Pairs a step code with the delay to wait before the step runs.
 */
package com.tallalio;

public final class StepState
{

    char step;
    int delay;

    public StepState()
    {
    }
}
