/*
 * Draws the time series of a GraphDataSource and lets the user pan, zoom and tap points. fitGraph
 * sets the window minX..maxX, minY..maxY, and the gesture listeners move it. toScreenX/Y and
 * toDataX/Y map between the window and the plot rectangle, which updatePlot recomputes before
 * every draw and touch. onDraw draws the grids with labels, the axes, dashed range lines and the
 * series. For a tapped point it also draws a detached GraphDetailView under it. Points are loaded
 * from the source again on each draw and tap.
 */
package com.rallevex.esh.medibilgi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Draws the series of a {@link GraphDataSource} as lines with points over a grid with labelled
 * axes, plus each series' range lines. Dragging pans, pinching zooms, and a tap near a point shows
 * its details in a {@link GraphDetailView} under it. The visible window is kept in data units:
 * seconds across, values up.
 */
public class GraphView extends View {
    private static final double DAY = 24 * 3600;

    private GraphDataSource provider;

    private double minX;
    private double maxX;
    private double minY;
    private double maxY;
    /**
     * False until fitGraph has set the window; setProvider clears it, onDraw or onSizeChanged then
     * fits again, and touches are ignored meanwhile.
     */
    private boolean fitted;

    /**
     * Plot area in pixels, inside the margins and label space; the coordinate mappings read it, so
     * it must be current before they are used.
     */
    private final RectF plot = new RectF();
    private double stepY;
    private final Paint gridPaint = new Paint();
    private final Paint axisPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float pointRadius;
    private float touchRadius;
    private float margin;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    /**
     * Shown for the point detailPoint of series detailSeries; created on the first tap.
     */
    GraphDetailView detailView;
    /**
     * -1 while no point is chosen; both are indexes into the arrays from loadPoints.
     */
    private int detailSeries = -1;
    private int detailPoint = -1;

    public GraphView(final Context context) {
        super(context);
        init();
    }

    public GraphView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // In the layout editor nothing is read from resources and no gesture detectors are made.
        if(isInEditMode()) {
            return;
        }
        final float lineWidth = AppResources.getDimension(
                R.dimen.graph_line_width);
        pointRadius = AppResources.getDimension(R.dimen.graph_point_radius);
        touchRadius = AppResources.getDimension(R.dimen.graph_touch_radius);
        margin = AppResources.getDimension(R.dimen.graph_margin);

        gridPaint.setColor(Color.LTGRAY);
        axisPaint.setColor(Color.DKGRAY);
        axisPaint.setStrokeWidth(lineWidth / 2);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(AppResources.getDimension(
                R.dimen.graph_label_text_size));
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        rangePaint.setStyle(Paint.Style.STROKE);
        rangePaint.setStrokeWidth(lineWidth / 2);
        rangePaint.setPathEffect(new DashPathEffect(
                new float[] {lineWidth * 4, lineWidth * 2}, 0));

        gestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(final MotionEvent e) {
                // Claiming the down event lets the detector go on to report scrolls and taps.
                return true;
            }

            @Override
            public boolean onScroll(final MotionEvent e1, final MotionEvent e2,
                    final float distanceX, final float distanceY) {
                // Dragging moves the content with the finger.
                final double dx = distanceX / plot.width() * (maxX - minX);
                // Pixels become data units in proportion to the window: on a 500 px wide plot
                // showing 1000 s, a 50 px drag moves the window 100 s. Screen y grows downwards,
                // so the y shift is subtracted.
                final double dy = distanceY / plot.height() * (maxY - minY);
                minX += dx;
                maxX += dx;
                minY -= dy;
                maxY -= dy;
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(final MotionEvent e) {
                selectPointNear(e.getX(), e.getY());
                return true;
            }
        });

        scaleDetector = new ScaleGestureDetector(getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(final ScaleGestureDetector detector) {
                // Both axes scale about the focus, which stays where it is.
                final double factor = detector.getScaleFactor();
                final double x = toDataX(detector.getFocusX());
                final double y = toDataY(detector.getFocusY());
                // Zooming in stops once the time span would fall to 60 s or less, which also
                // freezes the value axis; zooming out has no limit. From 120 s, a factor of 2
                // gives 60 s and is ignored.
                if(factor > 0 && (maxX - minX) / factor > 60) {
                    // Each side's distance from the focus is divided by the factor: with minX 0,
                    // maxX 100, focus 25 and factor 2, the window becomes 12.5 to 62.5.
                    minX = x - (x - minX) / factor;
                    maxX = x + (maxX - x) / factor;
                    minY = y - (y - minY) / factor;
                    maxY = y + (maxY - y) / factor;
                    invalidate();
                }
                return true;
            }
        });
    }

    public final void setProvider(final GraphDataSource provider) {
        this.provider = provider;
        fitted = false;
        invalidate();
    }

    /**
     * Shows every point, with a tenth of the span to spare on each side. A single time spans a
     * day and a single value one unit either way; no points show the last week.
     */
    public final void fitGraph() {
        // Extremes start inverted so the first point replaces them; if they are still inverted
        // after the loop, there were no points.
        double x0 = Double.MAX_VALUE;
        double x1 = -Double.MAX_VALUE;
        double y0 = Double.MAX_VALUE;
        double y1 = -Double.MAX_VALUE;

        final GraphPoint[][] series = provider.loadPoints();
        for(final GraphPoint[] points : series) {
            for(final GraphPoint point : points) {
                x0 = Math.min(x0, point.seconds);
                x1 = Math.max(x1, point.seconds);
                y0 = Math.min(y0, point.value);
                y1 = Math.max(y1, point.value);
            }
        }

        if(x0 > x1) {
            // Seconds now, like the point times; the empty window spans the seven days up to now
            // and values 0 to 10.
            x1 = System.currentTimeMillis() / 1000;
            x0 = x1 - 7 * DAY;
            y0 = 0;
            y1 = 10;
        }
        // Points less than a minute apart get half a day added on each side.
        if(x1 - x0 < 60) {
            x0 -= DAY / 2;
            x1 += DAY / 2;
        }
        if(y1 - y0 <= 0) {
            y0 -= 1;
            y1 += 1;
        }

        // Padding of a tenth of the span: times 0 to 1000 give a window of -100 to 1100.
        minX = x0 - (x1 - x0) / 10;
        maxX = x1 + (x1 - x0) / 10;
        minY = y0 - (y1 - y0) / 10;
        maxY = y1 + (y1 - y0) / 10;
        fitted = true;
        invalidate();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw,
            final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Fits once the view has a size; a window already fitted or moved by the user is kept.
        if(!fitted && provider != null) {
            fitGraph();
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if(provider == null || !fitted) {
            return false;
        }
        updatePlot();
        scaleDetector.onTouchEvent(event);
        // Panning is skipped during a pinch so the two gestures do not both move the window.
        if(!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    /**
     * Linear map from time to pixels: minX lands on plot.left and maxX on plot.right.
     */
    float toScreenX(final double x) {
        return plot.left + (float)((x - minX) / (maxX - minX) * plot.width());
    }

    /**
     * Inverted because screen y grows downwards: minY lands on plot.bottom.
     */
    float toScreenY(final double y) {
        return plot.bottom - (float)((y - minY) / (maxY - minY) *
                plot.height());
    }

    private double toDataX(final float x) {
        return minX + (x - plot.left) / plot.width() * (maxX - minX);
    }

    private double toDataY(final float y) {
        return minY + (plot.bottom - y) / plot.height() * (maxY - minY);
    }

    /**
     * Shows the details of the point nearest to a tap within the touch radius, or hides them.
     */
    private void selectPointNear(final float x, final float y) {
        final GraphPoint[][] series = provider.loadPoints();
        // Compares squared distances, so no square root is needed; starting from the squared touch
        // radius keeps only points within it, and with <= a later point at the same distance wins.
        float best = touchRadius * touchRadius;
        detailSeries = -1;
        detailPoint = -1;
        for(int s = 0; s < series.length; ++s) {
            for(int i = 0; i < series[s].length; ++i) {
                final float dx = toScreenX(series[s][i].seconds) - x;
                final float dy = toScreenY(series[s][i].value) - y;
                if(dx * dx + dy * dy <= best) {
                    best = dx * dx + dy * dy;
                    detailSeries = s;
                    detailPoint = i;
                }
            }
        }

        if(detailSeries >= 0) {
            if(detailView == null) {
                // Inflated without a parent and not added to one here, so it is measured and laid
                // out by hand and drawn by onDraw into this view's canvas.
                detailView = (GraphDetailView)LayoutInflater.from(getContext())
                        .inflate(R.layout.graph_detail, null);
            }
            detailView.setColor(provider.getSeriesColor(detailSeries));
            detailView.setDetailText(provider.describePoint(detailPoint,
                    detailSeries));
            detailView.measure(
                    MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            detailView.layout(0, 0, detailView.getMeasuredWidth(),
                    detailView.getMeasuredHeight());
        }
        invalidate();
    }

    /**
     * The source's grid step, doubled (or for values 2, 2.5, 2 times, as 1, 2, 5, 10) while the
     * lines would be more than maxCount, and divided likewise while they would be fewer than two.
     */
    private double gridStep(final int axis, final double span,
            final double maxCount) {
        double step = provider.getGridStep(axis, span);
        // A step that is not positive, is NaN or is infinite is replaced by the whole span, and
        // the second loop then halves it.
        if(!(step > 0) || Double.isInfinite(step)) {
            step = span;
        }
        for(int k = 0; span / step > maxCount; ++k) {
            // Time steps always double, while value steps go times 2, 2.5, 2 in turn, so 1 becomes
            // 2, 5, 10, 20, 50. With span 100, at most 5 lines and step 1, the loop goes 2, 5, 10,
            // 20 and stops because 100/20 = 5.
            step *= axis == 0 || k % 3 != 1 ? 2 : 2.5;
        }
        for(int k = 0; span / step < 2; ++k) {
            // Dividing in the same pattern gives 0.5, 0.2, 0.1 from 1, until at least two steps
            // fit in the span.
            step /= axis == 0 || k % 3 != 1 ? 2 : 2.5;
        }
        return step;
    }

    private void drawLabel(final Canvas canvas, final String text,
            final float x, final float y) {
        // Multi-line labels stack downwards from y.
        final float lineHeight = textPaint.getFontSpacing();
        final String[] lines = text.split("\n");
        for(int i = 0; i < lines.length; ++i) {
            canvas.drawText(lines[i], x, y + i * lineHeight, textPaint);
        }
    }

    /**
     * Width of the widest line of a label.
     */
    private float measureLabel(final String text) {
        float width = 0;
        for(final String line : text.split("\n")) {
            width = Math.max(width, textPaint.measureText(line));
        }
        return width;
    }

    /**
     * Sets the value grid step and the plot area: the value labels' width at the left, two lines
     * of time labels below.
     */
    private void updatePlot() {
        final float lineHeight = textPaint.getFontSpacing();
        final double spanY = maxY - minY;
        // Allows one value label per two text lines of height after three lines are set aside, and
        // never fewer than two: a 600 px view with 20 px lines allows 13.5.
        stepY = gridStep(1, spanY,
                Math.max(2, (getHeight() - 3 * lineHeight) / (2 * lineHeight)));
        float labelWidth = 0;
        // Starts at the first multiple of the step at or above minY, the same values onDraw
        // labels, so the left margin fits the widest of them.
        for(double v = Math.ceil(minY / stepY) * stepY; v <= maxY; v += stepY) {
            labelWidth = Math.max(labelWidth, measureLabel(
                    provider.formatAxisLabel(v, 1, spanY)));
        }
        // Two margins beside the value labels on the left, and two text lines plus two margins
        // below for the time labels.
        plot.set(labelWidth + 2 * margin, margin, getWidth() - margin,
                getHeight() - 2 * lineHeight - 2 * margin);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        if(provider == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if(!fitted) {
            fitGraph();
        }
        updatePlot();

        final GraphPoint[][] series = provider.loadPoints();
        final float lineHeight = textPaint.getFontSpacing();
        final double spanX = maxX - minX;
        final double spanY = maxY - minY;
        final double firstY = Math.ceil(minY / stepY) * stepY;

        // Value grid and labels
        textPaint.setTextAlign(Paint.Align.RIGHT);
        for(double v = firstY; v <= maxY; v += stepY) {
            final float y = toScreenY(v);
            canvas.drawLine(plot.left, y, plot.right, y, gridPaint);
            // Labels end one margin left of the plot; moving them a third of a line height down
            // puts their middle near the grid line.
            canvas.drawText(provider.formatAxisLabel(v, 1, spanY),
                    plot.left - margin, y + lineHeight / 3, textPaint);
        }

        // Time grid and labels
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The label for maxX plus two margins serves as the width each time label needs, which
        // sets how many time lines fit.
        final float sample = measureLabel(
                provider.formatAxisLabel(maxX, 0, spanX)) + 2 * margin;
        final double stepX = gridStep(0, spanX,
                Math.max(2, plot.width() / sample));
        for(double t = Math.ceil(minX / stepX) * stepX; t <= maxX;
                t += stepX) {
            final float x = toScreenX(t);
            canvas.drawLine(x, plot.top, x, plot.bottom, gridPaint);
            drawLabel(canvas, provider.formatAxisLabel(t, 0, spanX), x,
                    plot.bottom + margin + lineHeight * 0.8f);
        }

        canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, axisPaint);
        canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom,
                axisPaint);

        canvas.save();
        // Range lines, series and points are clipped to the plot so nothing beyond the window runs
        // over the labels; the restore below lifts the clip before the details are drawn.
        canvas.clipRect(plot);

        // Range lines, labelled at their right end
        textPaint.setTextAlign(Paint.Align.RIGHT);
        for(int s = 0; s < series.length; ++s) {
            final int color = provider.getSeriesColor(s);
            // Two range lines per series: index 1 is the high one and 0 the low one.
            for(int line = 0; line < 2; ++line) {
                final double value = provider.getRangeLineValue(line, s);
                if(value == Double.MAX_VALUE || value == -Double.MAX_VALUE) {
                    continue;
                }
                final float y = toScreenY(value);
                final Path path = new Path();
                path.moveTo(plot.left, y);
                path.lineTo(plot.right, y);
                rangePaint.setColor(color);
                canvas.drawPath(path, rangePaint);

                final String label = provider.getRangeLineLabel(line, s);
                if(label != null) {
                    textPaint.setColor(color);
                    // Right-aligned one margin inside the plot's right edge and one margin above
                    // the line.
                    canvas.drawText(label, plot.right - margin, y - margin,
                            textPaint);
                }
            }
        }
        textPaint.setColor(Color.DKGRAY);

        // Series
        for(int s = 0; s < series.length; ++s) {
            linePaint.setColor(provider.getSeriesColor(s));
            for(int i = 0; i < series[s].length; ++i) {
                final float x = toScreenX(series[s][i].seconds);
                final float y = toScreenY(series[s][i].value);
                if(i > 0) {
                    // Each point joins the one before it, so a series draws as one polyline in
                    // array order.
                    canvas.drawLine(toScreenX(series[s][i - 1].seconds),
                            toScreenY(series[s][i - 1].value), x, y, linePaint);
                }
                canvas.drawCircle(x, y, pointRadius, linePaint);
            }
        }
        canvas.restore();

        // Details under the chosen point, kept inside the view sideways
        if(detailSeries >= 0 && detailSeries < series.length &&
                detailPoint < series[detailSeries].length) {
            // The bounds are checked first because points are reloaded on each draw and may be
            // fewer than when the point was chosen.
            final GraphPoint point = series[detailSeries][detailPoint];
            final float x = toScreenX(point.seconds);
            final float y = toScreenY(point.value);
            // A point panned out of the plot hides its details but stays chosen, so they return
            // when the point comes back.
            if(plot.contains(x, y)) {
                // Centred under the point, then clamped to the view: a width of 400, details 100
                // wide and x 20 give left = max(0, min(300, -30)) = 0.
                final float left = Math.max(0, Math.min(
                        getWidth() - detailView.getWidth(),
                        x - detailView.getWidth() / 2f));
                canvas.save();
                canvas.translate(left, y + pointRadius);
                detailView.draw(canvas);
                canvas.restore();
            }
        }
    }
}
