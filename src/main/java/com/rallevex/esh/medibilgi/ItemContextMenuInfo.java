/*
 * Carries the ItemView whose context menu opened and a position, which ItemView fills with its
 * view id.
 */
package com.rallevex.esh.medibilgi;

import android.view.ContextMenu;

public final class ItemContextMenuInfo implements ContextMenu.ContextMenuInfo
{

	final ItemView owner;
	public int position;

	public ItemContextMenuInfo(ItemView owner, int position)
	{
		this.owner = owner;
		this.position = position;
	}
}
