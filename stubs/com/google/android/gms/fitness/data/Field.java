package com.google.android.gms.fitness.data;

/** Stand-in for Google Fit's Field: the steps field of a step count point. */
public final class Field {
    public static final Field FIELD_STEPS = new Field("steps");

    private final String name;

    private Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
