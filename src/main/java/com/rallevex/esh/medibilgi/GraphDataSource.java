package com.rallevex.esh.medibilgi;

/**
 * Feeds a {@link GraphView}: the series of points, the grid, the axis labels, the range lines and
 * the point details. Axis 0 is time in seconds, axis 1 the values.
 */
public interface GraphDataSource {
    /**
     * One array of points per series, in time order.
     */
    GraphPoint[][] loadPoints();

    /**
     * Distance between grid lines on an axis for the visible span.
     */
    double getGridStep(int axis, double span);

    String formatAxisLabel(double value, int axis, double span);

    /**
     * Value of a series' range line: lineIndex 1 is the high line, any other the low one.
     * Double.MAX_VALUE or -Double.MAX_VALUE means no line.
     */
    double getRangeLineValue(int lineIndex, int seriesIndex);

    /**
     * Text of a range line, or null.
     */
    String getRangeLineLabel(int lineIndex, int seriesIndex);

    int getSeriesColor(int seriesIndex);

    String describePoint(int pointIndex, int seriesIndex);
}
