package com.google.android.gms.fitness.data;

/** Stand-in for Google Fit's DataType: the step count types. */
public final class DataType {
    public static final DataType TYPE_STEP_COUNT_CUMULATIVE = new DataType("com.google.step_count.cumulative");
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta");

    /**
     * Unlike Fit's DataType, this has no getFields.
     */
    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
