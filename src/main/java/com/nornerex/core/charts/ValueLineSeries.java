package com.nornerex.core.charts;

/**
 * The points and colour of one line of a {@link ValueLineChart}: EazeGraph's series under the
 * chart package.
 */
public class ValueLineSeries extends org.eazegraph.lib.models.ValueLineSeries {

    public ValueLineSeries() {
        super();
    }
}
