package com.nornerex.core.charts;

/**
 * One value of a {@link ValueLineSeries}: EazeGraph's point under the chart package.
 */
public class ValueLinePoint extends org.eazegraph.lib.models.ValueLinePoint {

    public ValueLinePoint(float value) {
        super(value);
    }
}
