package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for Google Fit's DataSet: the points of one read. */
public final class DataSet {
    private final List<DataPoint> points;

    private DataSet(List<DataPoint> points) {
        this.points = points;
    }

    /** Part of the Fit stand-in: a set with one step count, or none when steps is negative. */
    public static DataSet ofSteps(int steps) {
        return new DataSet(steps < 0 ? new ArrayList<DataPoint>() : Collections.singletonList(new DataPoint(steps)));
    }

    public boolean isEmpty() {
        return points.isEmpty();
    }

    public List<DataPoint> getDataPoints() {
        return points;
    }
}
