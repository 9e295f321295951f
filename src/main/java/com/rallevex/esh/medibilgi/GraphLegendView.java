/*
 * Builds a legend from code: each addEntry call appends a square color swatch and a dark gray
 * label to this LinearLayout and records the name and color in a list. LegendSwatch, also inflated
 * from a layout by GraphDetailView, fills its whole bounds with one color.
 */
package com.rallevex.esh.medibilgi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class GraphLegendView extends LinearLayout {
    private List<Pair<String, Integer>> entries;

    public GraphLegendView(final Context context) {
        super(context);
    }

    public GraphLegendView(final Context context,
            final AttributeSet attrs) {
        super(context, attrs);
    }

    public final void addEntry(final String name,
            final int color) {
        if(entries == null) {
            entries = new ArrayList<Pair<String, Integer>>();
        }

        entries.add(new Pair<String, Integer>(name, color));

        // Color swatch
        final LegendSwatch view = new LegendSwatch(color, getContext());
        // The swatch is a square whose side comes from graph_swatch_height, with a left margin of
        // half that side and a right margin of a quarter.
        final int size = AppResources.getDimensionPixelSize(
                R.dimen.graph_swatch_height);
        final LinearLayout.LayoutParams swatchParams =
                new LinearLayout.LayoutParams(size, size);
        swatchParams.setMargins(size / 2, 0, size / 4, 0);
        view.setLayoutParams(swatchParams);
        addView(view);

        // Description text
        final TextView textView = new TextView(getContext());
        textView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        textView.setText(name);
        textView.setTextColor(Color.DKGRAY);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppResources.getDimension(
                R.dimen.graph_legend_text_size));
        textView.setShadowLayer(3, 0, 1, Color.WHITE);
        addView(textView);
    }

    public static class LegendSwatch extends View {
        private int color;

        public LegendSwatch(final int color, final Context context) {
            super(context);
            this.color = color;
        }

        /**
         * The layout constructors leave color at 0, which Android draws as fully transparent,
         * until setColor is called.
         */
        public LegendSwatch(final Context context,
                final AttributeSet attrs, final int defStyle) {
            super(context, attrs, defStyle);
        }

        public LegendSwatch(final Context context,
                final AttributeSet attrs) {
            super(context, attrs);
        }

        protected int getColor() {
            return color;
        }

        protected void setColor(final int color) {
            this.color = color;
            invalidate();
        }

        @Override
        protected void onDraw(final Canvas canvas) {
            // Layout editor previews always show the swatch in yellow.
            if(isInEditMode()) {
                color = Color.YELLOW;
            }
            canvas.drawColor(color);
        }
    }
}
