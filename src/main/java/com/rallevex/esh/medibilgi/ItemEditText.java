/*
 * EditText for one ItemView row that reports edits to the parent's listener together with its row,
 * which it finds by looking itself up in the parent's editors array. It also keeps the background
 * it had when it was constructed. The null check covers calls that arrive before the constructor
 * assigns itemView.
 */
package com.rallevex.esh.medibilgi;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.EditText;

public final class ItemEditText extends EditText
{

	public Drawable defaultBackground;
	final ItemView itemView;

	public ItemEditText(ItemView parent, Context context)
	{
		super(context);
		itemView = parent;
		if (defaultBackground == null) defaultBackground = getBackground();
	}

	@Override
	protected final void onTextChanged(CharSequence text, int start, int lengthBefore,
			int lengthAfter)
	{
		// don't fire change event for programatic changes to the edit text contents
		if (itemView != null && itemView.listener != null && hasFocus())
		{
			int row = ArrayIndexHelper.indexOf(itemView.editors, this);
			itemView.listener.onTextChanged(row, this, itemView);
		}
	}
}
