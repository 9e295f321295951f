package com.rallevex.esh.medibilgi;

import android.view.View;

/**
 * Passes a tray button's click to the tray's TrayItemClickListener, if it has one.
 */
final class TrayButtonClickListener implements View.OnClickListener
{
	final ButtonTrayLayout tray;

	TrayButtonClickListener(ButtonTrayLayout tray)
	{
		this.tray = tray;
	}

	@Override
	public final void onClick(View v)
	{
		final TrayItemClickListener l = tray.getOnTrayItemClickListener();
		if (l != null) l.onTrayItemClick(tray, v);
	}
}
