/*
 * Draws a progress meter as a right triangle anchored at the view's bottom-left corner that grows
 * with a 0–100 value. setProgress turns the value into corner points for both the current triangle
 * and the full triangle, stores them in fields and invalidates. onDraw then outlines the unfilled
 * band between the two triangles and fills the current triangle. Nothing is drawn until
 * setProgress has been called once.
 */
package com.talnemex.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.talnemex.baselib.R;
import com.talnemex.utils.LogTv;

import java.util.ArrayList;

public class BandwidthProgressView extends View {

    private static final int MAX_PROGRESS = 100;

    private Paint mPaint = new Paint();
    private int mStrokeWidth;
    private int mProgressColor = Color.WHITE;
    private int mBackColor = Color.WHITE;
    private Path path = new Path();
    private ArrayList<Point> mProgressPoints = new ArrayList<>();
    private ArrayList<Point> mBackPoints = new ArrayList<>();
    private int mShiftFromTop;
    private int mShiftFromRight;
    private int mProgress = MAX_PROGRESS;

    /**
     * Skips init, so the stroke width and right inset stay 0 and both colors stay white.
     */
    public BandwidthProgressView(Context context) {
        super(context);
    }

    public BandwidthProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public BandwidthProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init(AttributeSet attrs) {
        final TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.BandwidthProgressView,
                0, 0);

        try {
            mProgressColor = a.getColor(R.styleable.BandwidthProgressView_progressColor, Color.WHITE);
            mBackColor = a.getColor(R.styleable.BandwidthProgressView_backColor, Color.WHITE);
            mStrokeWidth = a.getDimensionPixelSize(R.styleable.BandwidthProgressView_strokeWidth, 1);
        } finally {
            a.recycle();
        }

        // Pulls the right-hand corner in by more than the stroke width, so the stroke at the right
        // edge stays inside the view.
        mShiftFromRight = mStrokeWidth + 1;
    }

    // Triangle corners: top-left, bottom-left and top-right, scaled by progress
    private ArrayList<Point> updatePoints(int progress) {
        // With the view 200x100, no padding, mShiftFromTop 0, a stroke of 4 (inset 5) and progress
        // 40: y = 100*60/100 = 60 and x = 195*40/100 = 78, giving (0,60), (0,100), (78,60).
        ArrayList<Point> points = new ArrayList<>();
        final int yProgressPoint;
        if (progress == MAX_PROGRESS) {
            yProgressPoint = mShiftFromTop;
        } else {
            yProgressPoint = mShiftFromTop + (getHeight() - getPaddingBottom() - mShiftFromTop) * (MAX_PROGRESS - mProgress) / 100;
        }
        points.add(new Point(0, yProgressPoint));
        points.add(new Point(0, getHeight() - getPaddingBottom()));
        final int xProgressPoint = (getWidth() - mShiftFromRight) * progress / MAX_PROGRESS;
        points.add(new Point(xProgressPoint, yProgressPoint));
        return points;
    }

    public void setProgress(int progress) {
        LogTv.d(this, "setProgress: this = ", this, " progress = ", progress);
        mProgress = progress;
        // The points use the size at the time of this call; a call made before layout gets zero
        // width and height.
        mProgressPoints = updatePoints(mProgress);
        mBackPoints = updatePoints(MAX_PROGRESS);
        LogTv.d(this, "mProgressPoints = ", mProgressPoints, " mBackPoints =  ", mBackPoints);
        invalidate();
    }

    /**
     * Changes only the progress fill color and reuses the existing points.
     */
    public void setColor(int color) {
        mProgressColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both lists stay empty until setProgress has run.
        if (!mProgressPoints.isEmpty() && !mBackPoints.isEmpty()) {
            mPaint.setStrokeWidth(mStrokeWidth);
            mPaint.setAntiAlias(true);
            mPaint.setStyle(Paint.Style.STROKE);

            // outline of the background area
            mPaint.setColor(mBackColor);
            path.reset();
            // Traces the band between the top edge of the full triangle and the top edge of the
            // current triangle.
            path.moveTo(mProgressPoints.get(0).x, mProgressPoints.get(0).y);
            path.lineTo(mBackPoints.get(0).x, mBackPoints.get(0).y);
            path.lineTo(mBackPoints.get(2).x, mBackPoints.get(2).y);
            path.lineTo(mProgressPoints.get(2).x, mProgressPoints.get(2).y);
            path.close();
            canvas.drawPath(path, mPaint);

            path.reset();
            path.moveTo(mProgressPoints.get(0).x, mProgressPoints.get(0).y);
            path.lineTo(mProgressPoints.get(1).x, mProgressPoints.get(1).y);
            path.lineTo(mProgressPoints.get(2).x, mProgressPoints.get(2).y);
            path.lineTo(mProgressPoints.get(0).x, mProgressPoints.get(0).y); // close contour
            path.close(); // close contour
            mPaint.setColor(mProgressColor);
            // The fill is stroked again afterwards so its edges get the same width as the outline.
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(path, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, mPaint);
        }
    }
}
