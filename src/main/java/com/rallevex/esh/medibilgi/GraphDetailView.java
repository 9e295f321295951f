/*
 * Draws a detail bubble for a graph point: a rounded box with an upward arrow at its top center,
 * around a color swatch and a text view taken from its inflated children. onFinishInflate finds
 * the swatch and turns drawing on, onSizeChanged paints the bubble into a bitmap, and onDraw only
 * copies that bitmap, so the shape is rebuilt only when the size changes. setColor, getColor and
 * setDetailText reach the children, so they need inflation to have finished.
 */
package com.rallevex.esh.medibilgi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class GraphDetailView extends FrameLayout {
    private GraphLegendView.LegendSwatch swatch;
    private String detailText;

    /**
     * Pre-rendered background at the current view size; stays null in the layout editor, where
     * nothing is drawn.
     */
    private Bitmap shadowBitmap;

    public GraphDetailView(final Context context) {
        super(context);
    }

    public GraphDetailView(final Context context,
            final AttributeSet attrs) {
        super(context, attrs);
    }

    public GraphDetailView(final Context context,
            final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public int getColor() {
        return swatch.getColor();
    }

    public void setColor(final int color) {
        swatch.setColor(color);
        requestLayout();
    }

    public String getDetailText() {
        return detailText;
    }

    public void setDetailText(final String text) {
        detailText = text;

        final TextView textView = (TextView)findViewById(
                R.id.graph_detail_text);
        textView.setText(detailText);

        requestLayout();
    }

    @Override
    protected void onFinishInflate() {
        // A FrameLayout, like any ViewGroup, skips onDraw by default; this turns drawing back on
        // so the bitmap appears.
        setWillNotDraw(false);

        swatch = (GraphLegendView.LegendSwatch)findViewById(
                R.id.graph_detail_swatch);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw,
            final int oldh) {
        if(!isInEditMode()) {
            // Create shadow bitmap for background
            shadowBitmap = Bitmap.createBitmap(getWidth(),
                    getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(shadowBitmap);

            final float width = getWidth();
            final float height = getHeight();
            final float shadowRadius = AppResources.getDimension(
                    R.dimen.graph_detail_shadow_size);
            final float shadowOffset = AppResources.getDimension(
                    R.dimen.graph_detail_shadow_offset);
            final float lineWidth = AppResources.getDimension(
                    R.dimen.graph_detail_border_width);

            // Insets keep the stroke and shadow inside the bitmap. With a 2 px line, 4 px shadow
            // radius and 2 px offset, left is ceil(1 + 2) = 3, top is ceil(1) = 1, and bottom sits
            // floor(1 + 2 + 4) = 7 px above the bottom edge.
            final float left = (float)Math.ceil(lineWidth / 2 +
                    shadowRadius / 2);
            final float top = (float)Math.ceil(lineWidth / 2);
            final float right = width - left;
            final float bottom = height - (float)Math.floor(
                    top + shadowOffset + shadowRadius);
            final float arrowCenterX = (left + right) / 2;

            // Draw shape
            final Path path = new Path();
            final float arrowHeight = AppResources.getDimension(
                    R.dimen.graph_detail_arrow_height);
            final float arrowWidth = AppResources.getDimension(
                    R.dimen.graph_detail_arrow_width);
            final float radius = AppResources.getDimension(
                    R.dimen.graph_detail_corner_radius);
            // Starts at the arrow tip, runs down its right edge, then goes clockwise round the
            // four corners, each arcTo sweeping 90 degrees from 270 (top right), 0, 90 and 180,
            // and returns up the arrow's left edge.
            path.moveTo(arrowCenterX, top);
            path.lineTo(arrowCenterX + arrowWidth / 2, top + arrowHeight);
            path.lineTo(right - radius, top + arrowHeight);
            path.arcTo(new RectF(right - 2 * radius, top + arrowHeight,
                    right, top + arrowHeight + 2 * radius), 270, 90);
            path.lineTo(right, bottom - radius);
            path.arcTo(new RectF(right - 2 * radius, bottom - 2 * radius,
                    right, bottom), 0, 90);
            path.lineTo(left + radius, bottom);
            path.arcTo(
                    new RectF(left, bottom - 2 * radius, left + 2 * radius,
                    bottom), 90, 90);
            path.lineTo(left, top + arrowHeight + radius);
            path.arcTo(new RectF(left, top + arrowHeight,
                    left + 2 * radius, top + arrowHeight + 2 * radius),
                    180, 90);
            path.lineTo(arrowCenterX - arrowWidth / 2, top + arrowHeight);
            path.close();

            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(lineWidth);
            paint.setStrokeJoin(Paint.Join.MITER);

            // Draw white outline with shadow
            paint.setStyle(Paint.Style.STROKE);
            paint.setShadowLayer(shadowRadius, 0, shadowOffset, Color.DKGRAY);
            canvas.drawPath(path, paint);

            // Fill the shape
            paint.setColor(Color.argb(0xFF, 0xEB, 0xEB, 0xEB));
            paint.setStyle(Paint.Style.FILL);
            paint.setShadowLayer(0, 0, shadowOffset, Color.DKGRAY);
            canvas.drawPath(path, paint);
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Draw shadow bitmap
        if(shadowBitmap != null) {
            canvas.drawBitmap(shadowBitmap, 0, 0, null);
        }
    }
}
