package com.rallevex.esh.medibilgi;

import android.view.View;

/**
 * Told which button of a ButtonTrayLayout's tray was tapped.
 */
public interface TrayItemClickListener
{
	void onTrayItemClick(ButtonTrayLayout tray, View button);
}
