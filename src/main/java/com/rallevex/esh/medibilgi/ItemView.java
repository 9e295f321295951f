/*
 * Card view with a header title and a menu button, followed by rowCount rows, each made of a
 * label, an ItemEditText and a row options button placed with RelativeLayout rules. The view
 * listens for clicks and focus changes on its editors and buttons and forwards them to one
 * ItemViewChangeListener, passing the row index found in the parallel labels, editors and
 * menuButtons arrays. The context menu opens only from the header menu button, and only while a
 * listener is set. onDraw paints a gradient header band and a divider line under it.
 */
package com.rallevex.esh.medibilgi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ItemView extends RelativeLayout implements View.OnClickListener, View.OnFocusChangeListener
{

	private ImageButton menuButton;
	private TextView titleView;
	/**
	 * Parallel arrays indexed by row, each sized rowCount and filled by buildRows.
	 */
	TextView[] labels;
	ItemEditText[] editors;
	ImageButton[] menuButtons;

	private int rowCount;

	ItemViewChangeListener listener;

	Paint strokePaint = new Paint();

	RectF bounds = new RectF();

	/**
	 * Built when the view is constructed, so AppResources must resolve resources by then; the
	 * gradient runs vertically from 0 to the header height and holds its end colour below that.
	 */
	Shader gradient = new LinearGradient(0f, 0f, 0, AppResources.getDimensionPixels(R.dimen.item_view_header_height),
			AppResources.getResources().getColor(R.color.item_view_header_gradient_start),
			AppResources.getResources().getColor(R.color.item_view_header_gradient_end),
			Shader.TileMode.CLAMP);

	public ItemView(Context context, int rowCount)
	{
		super(context);
		// A ViewGroup skips onDraw unless willNotDraw is cleared, and the header painting depends
		// on onDraw.
		setWillNotDraw(false);

		this.rowCount = rowCount;

		labels = new TextView[rowCount];
		editors = new ItemEditText[rowCount];
		menuButtons = new ImageButton[rowCount];

		buildRows();
	}

	public int getRowCount()
	{
		return rowCount;
	}

	public void setOnItemViewChangeListener(ItemViewChangeListener l)
	{
		listener = l;
	}

	public ItemViewChangeListener getOnItemViewChangeListener()
	{
		return listener;
	}

	public final void setValueText(int row, String value)
	{
		editors[row].setText(value);
	}

	public final TextView getLabel(int row)
	{
		return labels[row];
	}

	public final ItemEditText getEditor(int row)
	{
		return editors[row];
	}

	public final void setRowVisible(int row, boolean visible)
	{
		labels[row].setVisibility(visible ? View.VISIBLE : View.GONE);
		editors[row].setVisibility(visible ? View.VISIBLE : View.GONE);
		menuButtons[row].setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public final void setMenuButtonVisible(int row, boolean visible)
	{
		menuButtons[row].setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setMenuViewVisible(boolean visible)
	{
		menuButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setTitle(String name)
	{
		titleView.setText(name);
	}

	protected void buildRows()
	{
		{
			// The title is added first so that R.id.item_header exists as the anchor the first row
			// is placed below.
			addView(getTitleView());
			addView(getMenuButton());
		}

		int labelWidth = AppResources.getDimensionPixels(R.dimen.item_key_width);
		int buttonWidth = AppResources.getDimensionPixels(R.dimen.quick_button_width);
		int buttonHeight = AppResources.getDimensionPixels(R.dimen.quick_button_height);
		RelativeLayout.LayoutParams editorParams =
				new RelativeLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams labelParams =
				new RelativeLayout.LayoutParams(labelWidth, LayoutParams.WRAP_CONTENT);

		TextView label;
		ItemEditText editor;
		ImageButton button;
		// Each row's editor is placed below the previous row's editor, so the rows stack under the
		// header in index order.
		int lastId = R.id.item_header;
		for (int i = 0; i < rowCount; i++)
		{
			// add a label, editor and button for this row

			label = new TextView(getContext());
			labels[i] = label;
			editor = new ItemEditText(ItemView.this, getContext());
			editors[i] = editor;
			button = new ImageButton(getContext());
			menuButtons[i] = button;

			label.setId(AppResources.generateViewId());
			editor.setId(AppResources.generateViewId());
			button.setId(AppResources.generateViewId());

			// Copying through the MarginLayoutParams constructor keeps the size and margins but
			// starts with no rules, so one row's rules do not leak into the next.
			editorParams =
					new RelativeLayout.LayoutParams((android.view.ViewGroup.MarginLayoutParams) editorParams);
			editorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			editorParams.addRule(RelativeLayout.BELOW, lastId);
			editorParams.addRule(RelativeLayout.RIGHT_OF, label.getId());

			// leave room for the menu button
			editorParams.setMargins(0, 0, buttonWidth, 0);
			editor.setLayoutParams(editorParams);
			addView(editor);

			// label baseline will match editor baseline
			labelParams =
					new RelativeLayout.LayoutParams(
							(android.view.ViewGroup.MarginLayoutParams) labelParams);
			labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			labelParams.addRule(RelativeLayout.ALIGN_BASELINE, editor.getId());
			labelParams.setMargins(0, 0, 0, 0);
			label.setLayoutParams(labelParams);
			addView(label);

			RelativeLayout.LayoutParams buttonParams =
					new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
			// The row button lines up with the top of its editor at the right edge, inside the
			// margin the editor leaves for it.
			buttonParams.addRule(RelativeLayout.ALIGN_TOP, editor.getId());
			buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			buttonParams.setMargins(0, AppResources.getDimensionOffset(R.dimen.default_inset), 0, 0);
			button.setLayoutParams(buttonParams);
			button.setBackgroundDrawable(null);
			button.setImageDrawable(AppResources.getResources().getDrawable(R.drawable.field_options_button));
			addView(button);

			label.setTextAppearance(getContext(), R.style.MM_TextAppearanceStandard_ItemLabel);
			editor.setTextAppearance(getContext(), R.style.MM_TextAppearanceStandard_ItemUserText);

			editor.setOnClickListener(this);
			editor.setOnFocusChangeListener(this);

			button.setOnClickListener(this);
			lastId = editor.getId();
			// Background and padding are set inside the loop, so with rowCount 0 they are never
			// applied; with an inset of 4 the padding is 8, 4, 8, 8.
			setBackgroundResource(R.drawable.item_view_background);
			int inset = AppResources.getDimensionPixels(R.dimen.item_view_inset);
			setPadding(inset * 2, inset, inset * 2, inset * 2);
		}
	}

	public final int getLabelWidth(int row)
	{
		return labels[row].getLayoutParams().width;
	}

	/**
	 * Removing and re-adding the label forces a relayout with the new width; the same params
	 * object keeps its rules, and the label moves to the end of the child order.
	 */
	public final void setLabelWidth(int row, int width)
	{
		TextView label = labels[row];
		removeView(label);
		LayoutParams params = (LayoutParams) label.getLayoutParams();
		params.width = width;
		label.setLayoutParams(params);
		addView(label);
	}

	public TextView getTitleView()
	{
		if (titleView == null)
		{
			int height = AppResources.getDimensionPixels(R.dimen.item_view_header_height);
			// A width of 0 combined with both parent alignments stretches the title across the
			// card, and the right margin keeps it clear of the menu button.
			LayoutParams params = new LayoutParams(0, height);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.setMargins(0, 0, AppResources.getDimensionOffset(R.dimen.item_menu_button_width), 0);
			titleView = new TextView(getContext());
			titleView.setId(R.id.item_header);
			titleView.setLayoutParams(params);
			titleView.setGravity(Gravity.CENTER_VERTICAL);
			titleView.setTextAppearance(getContext(),
					R.style.MM_TextAppearanceStandard_ItemTitleLabel);
		}
		return titleView;
	}

	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo()
	{
		// The position handed to the menu is this view's id, not a row index.
		return new ItemContextMenuInfo(this, getId());
	}

	public ImageButton getMenuButton()
	{
		if (menuButton == null)
		{
			int titleHeight = AppResources.getDimensionPixels(R.dimen.item_view_header_height);
			int width = AppResources.getDimensionPixels(R.dimen.item_menu_button_width);
			int height = AppResources.getDimensionPixels(R.dimen.item_menu_button_height);
			// Centres the button vertically in the header; for example, a 48 px header and a 32 px
			// button give an 8 px top margin.
			int margin = (titleHeight - height) / 2;
			LayoutParams params = new LayoutParams(width, height);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.setMargins(0, margin, 0, 0);
			menuButton = new ImageButton(getContext());
			menuButton.setLayoutParams(params);
			menuButton.setId(R.id.item_menu_button);
			menuButton.setBackgroundDrawable(null);
			menuButton.setImageDrawable(AppResources.getResources().getDrawable(R.drawable.item_options_button));
			menuButton.setOnClickListener(this);
		}
		return menuButton;
	}

	/**
	 * Only editors register this listener, so the source is always an editor and its index in
	 * editors is the row.
	 */
	public void onFocusChange(View source, boolean hasFocus)
	{
		if (!hasFocus)
		{
			if (listener != null)
			{
				int row = ArrayIndexHelper.indexOf(editors, source);
				listener.onFocusLost(row, (TextView) source, this);
			}
		}
	}

	@Override
	public boolean showContextMenuForChild(View originalView)
	{
		// the parent view never wants to show context menu
		// for its child views
		return false;
	}

	/**
	 * Returning false stops long-press menus; onClick calls super.showContextMenu to bypass this
	 * override for the header button.
	 */
	@Override
	public boolean showContextMenu()
	{
		return false;
	}

	public void onClick(View v)
	{
		// The header button must be tested before the ImageButton branch, because it is also an
		// ImageButton but is not in menuButtons.
		if (v.getId() == R.id.item_menu_button)
		{
			if (listener != null) super.showContextMenu();
		}
		else if (v instanceof EditText)
		{ // click text edit
			if (listener != null)
			{
				int row = ArrayIndexHelper.indexOf(editors, v);
				listener.onEditorClicked(row, (TextView) v, this);
			}
		}
		else if (v instanceof ImageButton)
		{ // click row options
			if (listener != null)
			{
				int row = ArrayIndexHelper.indexOf(menuButtons, v);
				listener.onMenuRequested(row, this);
			}
		}

	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The paint keeps its default FILL style, so the round rect is filled with the gradient.
		// The clip keeps only the band from the top to the bottom of the header, so only the upper
		// corners appear rounded.
		int inset = AppResources.getDimensionPixels(R.dimen.item_view_inset);
		int titleHeight = AppResources.getDimensionPixels(R.dimen.item_view_header_height);
		int radius = AppResources.getDimensionPixels(R.dimen.item_view_corner_radius);

		strokePaint.setStrokeWidth(0f);
		strokePaint.setShader(gradient);

		// rect is drawn for the header, so the correct portion has to be clipped
		bounds.set(inset + 1, inset + 1, getWidth() - inset - 1, getHeight() - inset - 1);

		canvas.save();
		canvas.clipRect(0, 0, getWidth(), inset + titleHeight);
		canvas.drawRoundRect(bounds, radius, radius, strokePaint);
		canvas.restore();

		strokePaint.setShader(null);
		strokePaint.setColor(Color.DKGRAY);
		strokePaint.setStrokeWidth(1f);
		// A 1 px dark grey divider is drawn at y = inset + titleHeight, on the lower edge of the
		// clipped band.
		canvas.drawLine(bounds.left, inset + titleHeight, bounds.right, inset + titleHeight,
				strokePaint);

	}

}
