/*
 * Draws a horizontal time ruler: a background fill, a green marker at the current time, hour
 * labels on the lower text row and a date label centred on each day on the upper row. Times and
 * pixels are converted through ScheduleHelper.ScheduleChannel.toPixels and toMillis, relative to a
 * start time and minus a horizontal pixel offset. setOffset and setStartTime store the new value
 * and request a redraw. The start time is a static field, so it is shared by every ruler instance.
 * The size metrics are static fields reloaded from dimension resources by each constructor.
 */
package com.talnemex.tv.market.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

import com.talnemex.R;

import java.util.TimeZone;

//+-------------------------------------------------------------------
public class ScheduleRulerView extends View
{
	int m_Offset;
	int m_BackColor;
	/**
	 * Static, so a setStartTime call on any ruler changes what every ruler draws.
	 */
	static long m_StartTime = 0;
	public static int RULER_FREQUENCY_MILLIS = 60 * 60 * 1000;
	public static long day = 24 * 60 * 60 * 1000;
	public static int NOW_LINE_WIDTH;
	public static int RULER_HEIGHT;
	public static int RULER_PADDING;
	public static int RULER_TEXT_SIZE;

	//+-------------------------------------------------------------------
	void AdjustMetrics()
	{
		// Every constructor calls this, so each new ruler overwrites the shared static metrics
		// with the current resource values.
		NOW_LINE_WIDTH	= (int)getResources().getDimension(R.dimen.NOW_LINE_WIDTH);
		RULER_HEIGHT	= (int)getResources().getDimension(R.dimen.RULER_HEIGHT);
		RULER_PADDING	= (int)getResources().getDimension(R.dimen.RULER_PADDING);
		RULER_TEXT_SIZE	= (int)getResources().getDimension(R.dimen.RULER_TEXT_SIZE);
		m_BackColor		= this.getContext().getResources().getColor(R.color.schedule_back);
	}

	public ScheduleRulerView(Context context)
	{
		super(context);
		AdjustMetrics();
	}

	public ScheduleRulerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		AdjustMetrics();
	}

	public ScheduleRulerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		AdjustMetrics();
	}

	//+-------------------------------------------------------------------
	public void setOffset(int a_Offset)
	{
		// Pixel scroll position that is subtracted from every computed x, so raising it moves all
		// marks left.
		m_Offset = a_Offset;
		invalidate();
	}

	//+-------------------------------------------------------------------
	public void setStartTime(long a_StartTime)
	{
		m_StartTime = a_StartTime;
		invalidate();
	}

	//+-------------------------------------------------------------------
	@Override
	public void onDraw(Canvas canvas)
	{
		canvas.drawColor(m_BackColor);

		// The Time object is in UTC and is reused below to format labels, so the labels show UTC
		// clock fields of the values passed to set().
		Time tm = new Time("UTC");
		tm.setToNow();
		long tm_long = tm.toMillis(false);

		//draw NOW line
		Paint now_paint = new Paint();
		now_paint.setColor(Color.GREEN);
		// The device time zone offset is added to the current UTC millis before conversion, so the
		// marker sits on the same shifted time scale that the labels are formatted on.
		int now_line_pos = ScheduleHelper.ScheduleChannel.toPixels(tm_long + TimeZone.getDefault().getOffset(tm_long), m_StartTime) - m_Offset;
		RectF rect = new RectF(now_line_pos, 0, now_line_pos + NOW_LINE_WIDTH, RULER_HEIGHT);
		canvas.drawRect(rect, now_paint);

		//draw time lines
		Paint paint = new Paint();
		Paint text_paint = new Paint();
		int surf_width = getWidth();
		paint.setColor(Color.WHITE);
		text_paint.setColor(Color.BLACK);
		text_paint.setTextSize(RULER_TEXT_SIZE);

		// Visible time range: the left and right screen edges, at pixels m_Offset and m_Offset +
		// width, converted back to millis.
		long left_bound = ScheduleHelper.ScheduleChannel.toMillis(m_Offset, m_StartTime);
		long right_bound = ScheduleHelper.ScheduleChannel.toMillis(m_Offset + surf_width, m_StartTime);
		// Rounds down to a whole hour so the first label may sit just off the left edge, e.g.
		// left_bound 5,400,000 minus (5,400,000 % 3,600,000 = 1,800,000) gives 3,600,000.
		long cur_sign = left_bound - left_bound % RULER_FREQUENCY_MILLIS;
		long cur_date_sign = left_bound - left_bound % day;

		//draw hour marks centered on each hour
		do
		{
			tm.set(cur_sign);
			String time_str = tm.format("%H:%M");
			Rect text_bounds = new Rect();
			text_paint.getTextBounds(time_str, 0, time_str.length(), text_bounds);
			// Text is centred on the hour mark by shifting left half its measured width; the
			// baseline is on the second text row.
			canvas.drawText(time_str, ScheduleHelper.ScheduleChannel.toPixels(cur_sign, m_StartTime) - text_bounds.width() / 2 - m_Offset, RULER_PADDING * 2 + RULER_TEXT_SIZE * 2, text_paint);
			// The do-while draws at least one label even when the view has zero width.
			cur_sign += RULER_FREQUENCY_MILLIS;
		}
		while (cur_sign <= right_bound);

		//draw dates in the middle of each day
		do
		{
			tm.set(cur_date_sign);
			String time_str = tm.format("%Y/%m/%d");
			Rect text_bounds = new Rect();
			text_paint.getTextBounds(time_str, 0, time_str.length(), text_bounds);
			// Each date is centred at noon of its day (start + day / 2), so it can show even when
			// midnight is off-screen; the baseline is on the first text row.
			canvas.drawText(time_str, ScheduleHelper.ScheduleChannel.toPixels(cur_date_sign + day / 2, m_StartTime) - text_bounds.width() / 2 - m_Offset, RULER_PADDING + RULER_TEXT_SIZE, text_paint);
			cur_date_sign += day;
		}
		while (cur_date_sign <= right_bound);
	}
}
//+-------------------------------------------------------------------
