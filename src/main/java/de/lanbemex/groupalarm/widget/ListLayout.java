package de.lanbemex.groupalarm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Adapter;
import android.widget.LinearLayout;

/**
 * Vertical layout that shows every item of an adapter at once, for lists inside scrolling views.
 */
public class ListLayout extends LinearLayout {

	public ListLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setAdapter(Adapter adapter) {
		// Rebuilds every item view on each call, recycling none.
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++)
			addView(adapter.getView(i, null, this));
	}
}
