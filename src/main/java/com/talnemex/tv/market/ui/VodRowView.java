/*
 * Draws one channel's casts as a horizontal strip of equal-width cells, each showing the cast's
 * logo, a translucent caption band and the cast name wrapped inside that band. The strip position
 * comes from the channel's m_Offset, which drag and fling gestures change through a delta-based
 * scrollTo that clamps it to the strip length. Logos load on a worker thread into a per-view map
 * and trigger a redraw when they arrive. A confirmed tap maps its x to a cell index and passes the
 * channel id and the cast href to the play listener. setChannel must be called before drawing or
 * scrolling, since both dereference m_Channel.
 */
package com.talnemex.tv.market.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.talnemex.R;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.talnemex.utils.LogTv;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class VodRowView extends View
{
	private static final String TAG						= VodRowView.class.getSimpleName();
	/**
	 * The metrics are static and overwritten from resources each time a row is constructed.
	 */
	public static int		ROW_DELIMITER_SIZE;
	public static int		ROW_ROUNDING;
	public static int		CELL_SIZE;
	public static int		TEXT_CELL_SIZE;
	public static int		ROW_TEXT_SIZE;
	public static int		NOW_LINE_WIDTH;
	public static int		VOD_ROW_HEIGHT;
	public static int		VOD_CAST_HEIGHT;

	Paint paint;
	Paint now_paint;
	Paint text_paint;
	Paint	IconBackPaint;
	TextPaint	mTextPaint;
	VodHelper.VodChannel m_Channel = null;
	long m_StartTime = 0;
	int m_CurWidth = 0, m_CurHeight = 0;
	private final GestureDetector gestureDetector;
	private final Scroller scroller;
	boolean m_NeedRedraw = true;
	String tr = "";
	float xpos, ypos;
	/**
	 * Last scroller position seen by computeScroll; onFling resets both fields to 0 along with the
	 * scroller's start point.
	 */
	int m_LastScrollX = 0, m_LastScrollY = 0;
	VodHelper.PlayVodVideoListener m_PVlistener = null;
	// Logos by url; a url maps to null while its logo loads or after its load failed.
	private final Map<String, Bitmap> mLogos = Collections.synchronizedMap(new HashMap<String, Bitmap>());

	//+------------------------------------------------------------------
	public VodRowView(Context context)
	{
		super(context);
		AdjustMetrics();
		gestureDetector = new GestureDetector(context, new VodGestureListener());
		scroller = new Scroller(context);
	}

	public VodRowView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		AdjustMetrics();
		gestureDetector = new GestureDetector(context, new VodGestureListener());
		scroller = new Scroller(context);
	}

	public VodRowView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		AdjustMetrics();
		gestureDetector = new GestureDetector(context, new VodGestureListener());
		scroller = new Scroller(context);
	}

	//+------------------------------------------------------------------
	void AdjustMetrics()
	{
		ROW_ROUNDING		= (int)getResources().getDimension(R.dimen.ROW_ROUNDING);
		NOW_LINE_WIDTH	= (int)getResources().getDimension(R.dimen.NOW_LINE_WIDTH);
		VOD_ROW_HEIGHT		= (int)getResources().getDimension(R.dimen.VOD_ROW_HEIGHT);
		VOD_CAST_HEIGHT		= (int)getResources().getDimension(R.dimen.VOD_CAST_HEIGHT);
		ROW_TEXT_SIZE		= (int)getResources().getDimension(R.dimen.ROW_TEXT_SIZE);
		ROW_DELIMITER_SIZE	= (int)getResources().getDimension(R.dimen.ROW_DELIMITER_SIZE);
		CELL_SIZE			= (int)getResources().getDimension(R.dimen.CELL_SIZE);
		TEXT_CELL_SIZE		= (int)getResources().getDimension(R.dimen.TEXT_CELL_SIZE);
		paint				= new Paint();
		now_paint			= new Paint();
		now_paint.setColor(Color.GREEN);
		text_paint			= new Paint();
		text_paint.setColor(Color.WHITE);
		text_paint.setTextSize(ROW_TEXT_SIZE);
		paint.setColor(Color.WHITE);
		IconBackPaint = new Paint();
		// Black at partial alpha, so the logo shows through behind the caption text.
		IconBackPaint.setColor(0xAA000000);
		// StaticLayout needs a TextPaint, so one is built copying text_paint's colour and size.
		mTextPaint = new TextPaint(text_paint);
	}

	//+------------------------------------------------------------------
	@Override
	public boolean onTouchEvent(MotionEvent me)
	{
		LogTv.v("MotionEventVodRow", me.toString());
		// Always returns true so the view keeps receiving the whole gesture stream after
		// ACTION_DOWN.
		super.onTouchEvent(me);

		// A new touch stops any fling still running, so the finger takes over from the animation.
		if (((me.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) && !scroller.isFinished())
		{
			scroller.abortAnimation();
		}

		if (gestureDetector.onTouchEvent(me))
		{
		}
		return true;
	}

	//+------------------------------------------------------------------
	public void setChannel(VodHelper.VodChannel a_Channel)
	{
		m_Channel = a_Channel;
		invalidate();
	}

	//+------------------------------------------------------------------
	public void setPlayVodVideoListener(VodHelper.PlayVodVideoListener a_PVlistener)
	{
		m_PVlistener = a_PVlistener;
	}

	//+------------------------------------------------------------------
	@Override
	public void computeScroll()
	{
		// The change in Scroller position is passed on as a delta to the overridden scrollTo, not
		// as an absolute position.
		if (scroller.computeScrollOffset())
		{
			int x = scroller.getCurrX();
			int y = scroller.getCurrY();
			// Delta example: scroller x going 0, 120, 200 passes 120 and then 80 to scrollTo.
			scrollTo(x - m_LastScrollX, y - m_LastScrollY);
			m_LastScrollX = x;
			m_LastScrollY = y;
		}
	}

	//+------------------------------------------------------------------
	// x is a delta added to the channel offset, clamped to the casts range
	@Override
	public void scrollTo(int x, int y)
	{
		// Clamps the offset to the range 0 to count * (CELL_SIZE + ROW_DELIMITER_SIZE); e.g. 5
		// casts at 200 + 10 px allow 0 to 1050.
		m_Channel.m_Offset += x;
		if (m_Channel.m_Offset < 0)
		{
			m_Channel.m_Offset = 0;
		}
		if (m_Channel.m_Offset > (m_Channel.m_Casts.size() * (CELL_SIZE + ROW_DELIMITER_SIZE)))
		{
			m_Channel.m_Offset = m_Channel.m_Casts.size() * (CELL_SIZE + ROW_DELIMITER_SIZE);
		}
		invalidate();
	}

	//+------------------------------------------------------------------
	@Override
	public void onDraw(Canvas canvas)
	{
		int surf_width = getWidth();
		canvas.drawColor(Color.BLACK);

		if (m_Channel.m_Casts != null)
		{
			for (int i = 0; i < m_Channel.m_Casts.size(); i++)
			{
				ItemUi cast = m_Channel.m_Casts.get(i);
				// Cells are laid out at a fixed pitch from the strip start; e.g. cell 2 with a 200
				// + 10 px pitch and offset 300 starts at 420 - 300 = 120.
				int start 		= (CELL_SIZE + ROW_DELIMITER_SIZE) * i - m_Channel.m_Offset;
				int finish 		= start + CELL_SIZE;
				// A cell is drawn if either edge lies strictly inside the view or if it spans the
				// whole width.
				if ((start > 0 && start < surf_width) || (finish > 0 && finish < surf_width) || (start <= 0 && finish >= surf_width))
				{
					if ((finish - ROW_DELIMITER_SIZE - start) < 0)
					{
						LogTv.e(TAG, "Zero length cast rect!");
						int shifted_start = start + ROW_DELIMITER_SIZE;
					}

					StaticLayout mTextLayout = null;
					final String logoUrl = cast.getLogoUrl(0);
					if (logoUrl != null)
					{
						// A cached bitmap is drawn. A null value with the key present means
						// loading or failed, so nothing is drawn. Only a missing key starts a
						// load, so a failed logo is never requested again by this view.
						Bitmap bmp = mLogos.get(logoUrl);
						if (bmp != null)
						{
							canvas.drawBitmap(bmp, start, 0, null);
						}
						else if (!mLogos.containsKey(logoUrl))
						{
							loadLogo(logoUrl);
						}
					}

					// Caption band of height TEXT_CELL_SIZE at the bottom of the cast area, drawn
					// over the logo.
					RectF IconBackRc = new RectF(start, VOD_CAST_HEIGHT - TEXT_CELL_SIZE, start + CELL_SIZE, VOD_CAST_HEIGHT);
					canvas.drawRect(IconBackRc, IconBackPaint);

					try
					{
						mTextLayout = new StaticLayout(cast.getName(), mTextPaint, CELL_SIZE, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
						float sz = mTextLayout.getLineTop(1);
						int lines_count = mTextLayout.getLineCount();
						// text taller than the caption area: cut it and append an ellipsis
						if ((((float)lines_count * sz) > TEXT_CELL_SIZE))
						{
							int trunc_offset = mTextLayout.getLineStart((int)((float) TEXT_CELL_SIZE / sz));
							String tr = cast.getName();
							tr = tr.substring(0, trunc_offset - 4) + "...";
							mTextLayout = new StaticLayout(tr, mTextPaint, CELL_SIZE, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
						}
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}
					// The translation places the layout at the caption band origin, and restore
					// undoes it before the next cell.
					canvas.save();
					canvas.translate(start, VOD_CAST_HEIGHT - TEXT_CELL_SIZE);
					mTextLayout.draw(canvas);
					canvas.restore();
				}
			}
		}
	}

	//+------------------------------------------------------------------
	// Picasso's get() loads synchronously, which the main thread may not do, so it runs on a
	// worker and the row is drawn again once the logo is in; a failed load leaves no image.
	private void loadLogo(final String url)
	{
		// The null placeholder is stored before the task starts, so frames drawn while the load
		// runs do not start a second load for the same url.
		mLogos.put(url, null);
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					mLogos.put(url, Picasso.with(getContext()).load(url).resize(CELL_SIZE, VOD_CAST_HEIGHT).noFade().get());
					// postInvalidate is used because this runs on a worker thread, not the UI
					// thread.
					postInvalidate();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	//+---------------------------------------------------------------------------
	private class VodGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		//+-----------------------------------------------------------------------
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			LogTv.v("scroll", "VodGestureListener::onScroll, distanceX = " + distanceX);
			// A finger moving left gives a positive distanceX, which raises the offset and moves
			// the cells left.
			scrollTo((int) distanceX, (int) distanceY);
			return true;
		}

		//+-----------------------------------------------------------------------
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			LogTv.v("scroll", "VodGestureListener::onFling, velocityX = " + velocityX);
			// Starts at 0 with the velocity negated to match onScroll's sign, so computeScroll's
			// position changes are added as deltas to the offset.
			m_LastScrollX = 0;
			m_LastScrollY = 0;
			// X is bounded to ±1000 from a start of 0, and the positions reach the offset as
			// deltas, so one fling moves it at most 1000 px before clamping.
			scroller.fling(0, 0, -(int) velocityX, -(int) velocityY, -1000, 1000, 0, 10000);
			return true;
		}

		//+-----------------------------------------------------------------------
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			// Tap x is converted to strip coordinates and divided by the cell pitch, so a tap in a
			// gap counts as the cell to its left; e.g. x 150 with offset 300 gives 450 / 210 = 2.
			int i = (int)((e.getX() + m_Channel.m_Offset) / (CELL_SIZE + ROW_DELIMITER_SIZE));
			// Taps past the last cell are ignored but still consumed.
			if (i < 0 || i >= m_Channel.m_Casts.size())
			{
				return true;
			}
			ItemUi cast = m_Channel.m_Casts.get(i);
			if (m_PVlistener != null)
			{
				m_PVlistener.PlayVodVideo(m_Channel.m_Id, cast.getBrowseHref());
			}
			return true;
		}
	}
}
