/*
 * A ListView that turns horizontal drags and flings into horizontal offset changes on its adapter,
 * while the ListView itself still handles vertical scrolling. Each touch event goes first to the
 * ListView and then to a GestureDetector. onScroll sends each drag step to scrollTo. onFling
 * starts a Scroller, and computeScroll feeds the Scroller's per-frame steps to scrollTo. scrollTo
 * does not call super: it passes only the X amount to the adapter's OnOffsetChange, so the adapter
 * must be a ScheduleHelper.CastListAdapter.
 */
package com.talnemex.tv.market.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.Scroller;

import com.talnemex.utils.LogTv;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScheduleCastListView extends ListView {
    private static final String TAG = "ScheduleCastListView";
    private float touchTurn = 0, touchTurnUp = 0;
    private static final long MAX_INERTION_ELAPSE = 3000L;
    float start_xpos, xpos, ypos;
    long start_elapsed_time;
    ExecutorService m_ExecutorService = null;
    private final GestureDetector gestureDetector;
    private final Scroller scroller;
    /**
     * The Scroller X value reached at the previous computeScroll frame. onFling resets it to 0
     * because every fling starts at X = 0.
     */
    private int lastFlingX = 0;
    /**
     * The factor applied to the speed on each step of more than 30 ms, in both DrawRunnable
     * classes. A speed of 1.0 drops below the 0.01 stop limit after 459 steps (0.99^459 ≈ 0.0099),
     * which takes at least 13.7 s.
     */
    public static final float slowdown_multiplicator = 0.99f;
    /**
     * Each constructor creates its own executor, gesture detector and scroller, so every view
     * instance has its own fling state.
     */
    public ScheduleCastListView(Context context) {
        super(context);
        m_ExecutorService= Executors.newSingleThreadExecutor();
        gestureDetector = new GestureDetector(context, new ScheduleGestureListener());
        scroller = new Scroller(context);
    }

    public ScheduleCastListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_ExecutorService= Executors.newSingleThreadExecutor();
        gestureDetector = new GestureDetector(context, new ScheduleGestureListener());
        scroller = new Scroller(context);
    }

    public ScheduleCastListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_ExecutorService= Executors.newSingleThreadExecutor();
        gestureDetector = new GestureDetector(context, new ScheduleGestureListener());
        scroller = new Scroller(context);
    }

    @Override
    public void computeScroll() {
        LogTv.v("scroll", "ScheduleCastListView::computeScroll, 1");
        // Runs while a fling from onFling is animating. Each frame passes the change in the
        // scroller's X position since the previous frame to scrollTo.
        if (scroller.computeScrollOffset()) {
            LogTv.v("scroll", "ScheduleCastListView::computeScroll, 2");
            int x = scroller.getCurrX();
            int y = scroller.getCurrY();
            // OnOffsetChange adds each value to a running offset, so the step since the last frame
            // is passed here, not the absolute position. For example, if the Scroller goes from 80
            // to 120, the turn is 40.
            scrollTo(x - lastFlingX, y);
            lastFlingX = x;
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        LogTv.v("scroll", "ScheduleCastListView::scrollTo, x = " + x);
        touchTurn = x;
        touchTurn /= 1.f;
        ((ScheduleHelper.CastListAdapter) getAdapter()).OnOffsetChange((int) touchTurn);
        touchTurn = 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent me)
    {
        // super runs first so the ListView keeps its own vertical scrolling and selection
        // handling.
        super.onTouchEvent(me);
        // A new touch-down stops a fling that is still running, so the finger takes over from the
        // animation.
        if ((me.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN && !scroller.isFinished()) {
            scroller.abortAnimation();
        }

        if (gestureDetector.onTouchEvent(me)) {
        }

        // The method always returns true, so this view keeps receiving the rest of each gesture
        // and the detector sees whole sequences.
        return true;
    }
    /**
     * Replays a decaying drag by reusing one MotionEvent. It loops and checks the clock without
     * sleeping. Each time more than 30 ms have passed, it lowers the speed and shifts the event's
     * X by speed × elapsed ms before sending it to onTouchEvent.
     */
    class DrawRunnable implements Runnable
    {
        float m_Speed;
        MotionEvent m_StartMe;
        private long prevTime;

        public DrawRunnable(float speed, MotionEvent me){
            m_Speed = speed;
            m_StartMe = me;
            // This changes the event passed in, not a copy. Marking it as a move makes each replay
            // look like a drag continuing.
            m_StartMe.setAction(MotionEvent.ACTION_MOVE);
            prevTime = System.currentTimeMillis();
        }
        @Override
        public void run() {
            while (m_Speed > 0.01f) {
                long now = System.currentTimeMillis();

                long elapsedTime = now - prevTime;

                if(elapsedTime > 30) {
                    prevTime = now;
                    m_Speed *= slowdown_multiplicator;
                    m_StartMe.setLocation(m_StartMe.getX() + m_Speed*elapsedTime, m_StartMe.getY());

                    onTouchEvent(m_StartMe);
                }
            }
        }
    }

    private class ScheduleGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            LogTv.v("scroll", "ScheduleGestureListener::onScroll, distanceX = " + distanceX);
            // GestureDetector gives distanceX as previous X minus current X. A finger moving left
            // therefore gives a positive turn and a larger offset.
            scrollTo((int)distanceX, (int)distanceY);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            LogTv.v("scroll", "ScheduleGestureListener::onFling, velocityX = " + velocityX);
            lastFlingX = 0;
            // The velocity is negated to match onScroll's sign. The fling starts at (0, 0), with X
            // limited to -1000..1000 and Y to 0..10000.
            scroller.fling(0, 0, -(int)velocityX, -(int)velocityY, -1000, 1000, 0, 10000);
            return true;
        }
    }
}
