/*
 * A ListView subclass, used by VodHelper as the list that holds VOD channel rows, that only adds
 * the three standard view constructors, each passing its arguments unchanged to ListView.
 */
package com.talnemex.tv.market.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class VodCastListView extends ListView
{
	private static final String TAG	= VodCastListView.class.getSimpleName();

	public static final float		slowdown_multiplicator = (float)0.99;
	long start_elapsed_time;
	float xpos;
	float ypos;
	float start_xpos;

	public VodCastListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public VodCastListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public VodCastListView(Context context)
	{
		super(context);
	}
}
