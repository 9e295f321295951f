/*
 * Item view that adds a horizontal row of image buttons under its last editor row. buildRows
 * creates that tray, so setTrayViews, getTrayCount and setTrayVisible need it to have run first.
 * Clicks on tray buttons go to a TrayButtonClickListener bound to this layout.
 */
package com.rallevex.esh.medibilgi;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ButtonTrayLayout extends ItemView
{
    LinearLayout trayLayout;
    TrayItemClickListener onTrayItemClickListener;

    public ButtonTrayLayout(Context context, int rowCount)
	{
	    super(context, rowCount);
	}

	public TrayItemClickListener getOnTrayItemClickListener() {
        return onTrayItemClickListener;
    }

    public void setOnTrayItemClickListener(TrayItemClickListener listener) {
        this.onTrayItemClickListener = listener;
    }

    @Override
    protected
    void buildRows()
    {
        super.buildRows();

        // getRowCount must be at least 1, or editors[-1] throws.
        int lastRowNum = getRowCount() - 1;
        int lastId = editors[lastRowNum].getId();
        int dimen = AppResources.getDimension(R.dimen.item_tray_height);

        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                dimen);

        p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Anchoring below the last editor's id puts the tray under every row; it spans the full
        // width at the fixed tray height.
        p.addRule(RelativeLayout.BELOW, lastId);

        trayLayout = new LinearLayout(getContext());
        trayLayout.setOrientation(LinearLayout.HORIZONTAL);
        trayLayout.setLayoutParams(p);

        addView(trayLayout);
    }

    public int getTrayCount()
    {
        return trayLayout.getChildCount();
    }

    public
    void setTrayViews(ImageButton[] buttons)
    {
        int dimen = AppResources.getDimension(R.dimen.item_tray_height);

        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dimen, ViewGroup.LayoutParams.MATCH_PARENT);

        // Replaces any earlier buttons rather than appending to them.
        trayLayout.removeAllViews();

        for (ImageButton b : buttons) {
            // Each button gets its own copy of the params: tray-height wide and filling the tray's
            // height.
            b.setLayoutParams(new LinearLayout.LayoutParams((ViewGroup.MarginLayoutParams) p));
            b.setScaleType(ImageView.ScaleType.CENTER_CROP);
            trayLayout.addView(b);
            b.setOnClickListener(new TrayButtonClickListener(this));
        }
    }

    public
    void setTrayVisible(boolean value)
    {
        // GONE, unlike INVISIBLE, also frees the tray's space.
        trayLayout.setVisibility(value ? View.VISIBLE : View.GONE);
    }
}
