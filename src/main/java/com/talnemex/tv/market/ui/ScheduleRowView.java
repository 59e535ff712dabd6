/*
 * A custom View that draws one channel's row of the schedule. It draws the background, a rounded
 * box with the wrapped cast name for each cast visible in the width, a line at the current time,
 * and the channel icon at the left. The CastListAdapter binds it through setChannelAndOffset with
 * the channel, the shared pixel offset and the axis start. onDraw places each cast at
 * ScheduleChannel.toPixels minus that offset. Sizes come from dimension resources read in
 * AdjustMetrics into static fields, so the values from the most recently created row apply to all
 * rows. onTouchEvent returns false, leaving touches to the containing list.
 */
package com.talnemex.tv.market.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.talnemex.R;
import com.talnemex.tv.market.items.Cast;
import com.talnemex.tv.market.ui.ScheduleHelper.ScheduleChannel;
import com.talnemex.utils.LogTv;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.TimeZone;

public class ScheduleRowView extends View {
    private static final String TAG = "ScheduleRowView";

    float xpos, ypos;
    Paint text_paint, paint, now_paint;
    Drawable img;
    Paint IconBackPaint;
    int m_BackColor;

    /**
     * This must be set before the first draw, because onDraw dereferences it without a null check.
     */
    ScheduleChannel m_Channel = null;
    int m_Offset = 0;
    long m_StartTime = 0;
    int m_CurWidth = 0, m_CurHeight = 0;
    /**
     * Receives a relative pixel turn. CastListAdapter implements it by adding the turn to its
     * running offset.
     */
    public interface OnOffsetChangeListener
    {
        public void OnOffsetChange(int a_Turn);
    }
    OnOffsetChangeListener m_OnOffsetChangeListener = null;

    /**
     * Static, and rewritten by each constructor through AdjustMetrics, so every row shares the
     * latest values.
     */
    public static int
            NOW_LINE_WIDTH,
            ROW_HEIGHT,
            CAST_HEIGHT,
            ROW_ROUNDING,
            ROW_TEXT_SIZE,
            ROW_DELIMITER_SIZE;

    boolean m_NeedRedraw = true;

    public ScheduleRowView(Context context) {
        super(context);
        AdjustMetrics();
    }

    public ScheduleRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        AdjustMetrics();
    }

    public ScheduleRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        AdjustMetrics();
    }

    /**
     * getDimension returns pixels as a float, and each value is truncated to int.
     */
    void AdjustMetrics()
    {
        ROW_ROUNDING = (int)getResources().getDimension(R.dimen.ROW_ROUNDING);
        NOW_LINE_WIDTH = (int)getResources().getDimension(R.dimen.NOW_LINE_WIDTH);
        ROW_HEIGHT = (int)getResources().getDimension(R.dimen.ROW_HEIGHT);
        CAST_HEIGHT = (int)getResources().getDimension(R.dimen.CAST_HEIGHT);
        ROW_TEXT_SIZE = (int)getResources().getDimension(R.dimen.ROW_TEXT_SIZE);
        ROW_DELIMITER_SIZE = (int)getResources().getDimension(R.dimen.ROW_DELIMITER_SIZE);

        paint = new Paint();
        now_paint = new Paint();
        now_paint.setColor(0xFF00FF00);
        text_paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        text_paint.setColor(0xFF000000);
        text_paint.setTextSize(ROW_TEXT_SIZE);

        IconBackPaint = new Paint();
        IconBackPaint.setColor(0xffaaaaaa);

        m_BackColor = getContext().getResources().getColor(R.color.schedule_back);
    }

    @Override
    public boolean onTouchEvent(MotionEvent me)
    {
        LogTv.v("MotionEventRow", me.toString());
        return false;
    }

    /**
     * Only stores the values. Unlike setOffset, it does not call invalidate.
     */
    public void setChannelAndOffset(ScheduleChannel a_Channel, int a_Offset, long a_StartTime)
    {
        m_Channel = a_Channel;
        m_Offset = a_Offset;
        m_StartTime = a_StartTime;
    }

    public void setOffset(int a_Offset)
    {
        m_Offset = a_Offset;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(m_BackColor);
        int surf_width = getWidth();
        if (m_Channel.m_Casts != null)
        {
            for (Cast cast : m_Channel.m_Casts)
            {
                int start = ScheduleChannel.toPixels(cast.mBegin, m_StartTime) - m_Offset;
                int finish = ScheduleChannel.toPixels(cast.mEnd, m_StartTime) - m_Offset;
                // A cast is drawn if it starts inside the width, ends inside it, or covers it
                // entirely. For example, with a width of 1000, a cast at -50..30 is drawn, while
                // one at 1200..1400 is skipped.
                if ((start > 0 && start < surf_width)
                        || (finish > 0 && finish < surf_width)
                        || (start <= 0 && finish >= surf_width))
                {
                    // Makes sure the box's right edge is not left of its start. For example, with
                    // a delimiter of 4, start 100 and finish 102, finish becomes 104 and the box
                    // spans 100..100.
                    if (finish - ROW_DELIMITER_SIZE - start < 0)
                    {
                        LogTv.e(TAG, "Zero length cast rect!");
                        finish = start + ROW_DELIMITER_SIZE;
                    }

                    // Subtracting the delimiter from the right edge leaves a gap between
                    // neighbouring casts.
                    RectF rect = new RectF(start, 0, finish - ROW_DELIMITER_SIZE, CAST_HEIGHT);
                    canvas.drawRoundRect(rect, ROW_ROUNDING, ROW_ROUNDING, paint);

                    TextPaint mTextPaint = new TextPaint(text_paint);
                    StaticLayout mTextLayout = null;

                    int i = finish - start;
                    try
                    {
                        // The text width is the cast's width minus the rounding inset on both
                        // sides. A negative result is set to 0.
                        int width = i - ROW_ROUNDING*2;
                        if (width < 0)
                        {
                            width = 0;
                            LogTv.e(TAG, "Zero length cast!");
                        }
                        mTextLayout = new StaticLayout(cast.mName,
                                mTextPaint,
                                width,
                                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

                        float sz = mTextLayout.getLineTop(1);
                        int lines_count = mTextLayout.getLineCount();
                        if ((lines_count * sz) > CAST_HEIGHT - ROW_ROUNDING*2)
                        {
                            int trunc_offset = mTextLayout.getLineStart((int) ((CAST_HEIGHT - ROW_ROUNDING * 2) / sz));

                            tr = cast.mName;
                            // Four characters before the cut point are dropped to leave room for
                            // the "...", and the shortened text is then laid out again.
                            tr = tr.substring(0, trunc_offset - 4) + "...";

                            mTextLayout = new StaticLayout(tr,
                                    mTextPaint,
                                    finish - start - ROW_ROUNDING * 2,
                                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                        }
                    }catch(Throwable e)
                    {
                        e.printStackTrace();
                    }
                    canvas.save();
                    // The text starts inside the rounded corner. restore undoes the translation so
                    // the next cast is positioned from the untranslated canvas.
                    canvas.translate(start + ROW_ROUNDING, ROW_ROUNDING);
                    mTextLayout.draw(canvas);
                    canvas.restore();
                }
            }
        }
        Time tm = new Time("UTC");
        tm.setToNow();
        final long tm_long = tm.toMillis(false);
        // The now line is current UTC milliseconds plus the default zone's offset for that
        // instant, including daylight saving. For example, +3 h adds 10,800,000 ms, which is 2160
        // px. The line is drawn whether or not it falls inside the width.
        int now_line_pos = ScheduleChannel.toPixels(tm_long+ (TimeZone.getDefault().getOffset(tm_long)), m_StartTime) - m_Offset;
        // The line spans the full ROW_HEIGHT, while cast boxes stop at CAST_HEIGHT.
        RectF rect = new RectF(now_line_pos, 0, now_line_pos + NOW_LINE_WIDTH, ROW_HEIGHT);
        canvas.drawRect(rect, now_paint);

        // Drawn after the casts, so the square icon backdrop at the left edge covers any cast
        // under it.
        RectF IconBackRc = new RectF(0, 0, ROW_HEIGHT, ROW_HEIGHT);
        canvas.drawRect(IconBackRc, IconBackPaint);

        if (m_Channel.m_Preview != null)
        {
            float h = m_Channel.m_Preview.getHeight();
            // Scales the bitmap so its height becomes CAST_HEIGHT, keeping its proportions. For
            // example, a 120 px high bitmap with CAST_HEIGHT 60 is scaled by 0.5 and drawn at the
            // origin.
            float scale = CAST_HEIGHT/h;
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            canvas.drawBitmap(m_Channel.m_Preview, matrix, null);
        }
        else
        {
            if (m_Channel.m_Url != null)
            {
                try {
                    // Picasso's get() is a synchronous load and is refused on the main thread.
                    // A failed or refused load leaves the icon background empty.
                    Bitmap bmp = Picasso.with(getContext()).load(m_Channel.m_Url).get();
                    BitmapDrawable img = new BitmapDrawable(getResources(), bmp);
                    // The loaded image is forced into a CAST_HEIGHT square whatever its
                    // proportions.
                    img.setBounds(0, 0, CAST_HEIGHT, CAST_HEIGHT);
                    img.draw(canvas);
                }catch (IOException e)
                {

                }catch (IllegalStateException e)
                {

                }
            }
        }
    }

    /**
     * A field that onDraw reuses to hold the shortened cast name.
     */
    String tr = "";

    /**
     * Replaces any earlier listener. Passing null clears it.
     */
    public void setOnOffsetChangeListener(OnOffsetChangeListener listener)
    {
        m_OnOffsetChangeListener = listener;
    }
}
