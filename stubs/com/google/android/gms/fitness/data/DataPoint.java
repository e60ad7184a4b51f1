package com.google.android.gms.fitness.data;

/** Stand-in for Google Fit's DataPoint: one step count. */
public final class DataPoint {
    private final int steps;

    DataPoint(int steps) {
        this.steps = steps;
    }

    public Value getValue(Field field) {
        // The field is ignored, so every field gives the step count.
        return new Value(steps);
    }
}
