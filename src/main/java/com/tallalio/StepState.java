package com.tallalio;

public final class StepState
{

    char step;
    int retries;

    public StepState()
    {
    }
}
