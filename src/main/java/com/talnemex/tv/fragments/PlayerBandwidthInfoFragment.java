/*
 * Shows a player diagnostics panel: one text line with resolution, the player name from
 * PlayerUtils, DRM type and accumulated traffic, plus the nested BandwidthChartsView, which charts
 * network and stream bandwidth, network timings and buffer level. Callers push data through
 * setPlayerInfo, setResolutuion and setQOS. Text is queued per view id under the fragment's lock.
 * A one-thread scheduler, started in onResume, drains that queue once per second and posts it to
 * the UI thread. Chart samples go straight into the view, which converts them to pixel heights,
 * keeps the latest 32 and redraws. A hide button collapses the panel, and the collapsed state is
 * stored through PlayerUtils so a recreated view starts the same way.
 */
package com.talnemex.tv.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.baselib.fragment.BaseLibUiFragment;
import com.talnemex.tv.player.PlayerQOS;
import com.talnemex.tv.player.PlayerTrackInfo;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.utils.DeviceType;
import com.talnemex.utils.Util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PlayerBandwidthInfoFragment extends BaseLibUiFragment implements Runnable {
    /**
     * Created in onCreateView, which comes before onResume, where the scheduler that reads it is
     * started.
     */
    private UpdateTextUi mUpdate;
    /**
     * Owned by this fragment instance; after onDestroy shuts it down it cannot schedule again, so
     * a fragment is not reused past onDestroy.
     */
    private final ScheduledExecutorService mExecutor = Executors.newScheduledThreadPool(1);
    private ScheduledFuture<?> mUiTask;
    /**
     * Pending text keyed by view id. addTask writes it and collectTestData swaps it out whole;
     * both are synchronized on the fragment, so the UI thread reads an array that addTask no
     * longer writes to.
     */
    private SparseArray<String> mUpdateTasks = new SparseArray<String>();
    private static final long UPDATE_UI_RATE_MS = 1000;
    private static final int HIDE_BUTTON_WIDTH_DP = 40;
    private PlayerTrackInfo[] mTracksInfo;
    private BandwidthChartsView mCharts;
    private View mView;
    private Button mHideButton;
    /**
     * Running total in kilobytes; shown divided by 1024 as megabytes.
     */
    private long mDownloadedKBytes = 0;
    private int mResolutionWidth = 0;
    private int mResolutionHeight = 0;

    /**
     * Stores the player track info and passes it to the charts view.
     * @param getTracksInfo array of player tracks
     */
    public void setPlayerInfo(PlayerTrackInfo[] getTracksInfo) {
        // Kept so that onCreateView can pass the tracks to a charts view that may not exist yet
        // when this is called.
        mTracksInfo = getTracksInfo;
        if (mCharts != null)
            mCharts.setPlayerInfo(getTracksInfo);
    }

    public boolean hasPlayerInfo() {
        return mTracksInfo != null;
    }

    public void setResolutuion(int width, int height) {
        mResolutionWidth = width;
        mResolutionHeight = height;
        if (mCharts != null)
            mCharts.setResolutuion(width, height);
    }

    public void setQOS(PlayerQOS qos) {
        String playerType = PlayerUtils.getPlayerName();
        // For example, 3,000,000 downloaded bytes add 2929 KB; a total of 5000 KB is then shown as
        // "traffic: 4 mb" because the long division drops the remainder.
        mDownloadedKBytes += qos.mNetDownloadBytes / 1024;
        // The id must be one registered in UpdateTextUi, since its run calls setText on the
        // TextView looked up by this id.
        addTask(R.id.player_type, "Res:" + mResolutionWidth + "x" + mResolutionHeight +
                ", d: " + playerType + "(" + qos.mDRMType + ")" +
                ", traffic: " + String.valueOf(mDownloadedKBytes / 1024) + " mb");
        if (mCharts != null)
            mCharts.setQOS(qos);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player_bandwidth_info, container, false);
        // Every id later passed to addTask has to appear in this list, or UpdateTextUi.run finds
        // no TextView for it.
        mUpdate = new UpdateTextUi(view,
                R.id.player_type, R.id.player_type
        );

        mCharts = (BandwidthChartsView) view.findViewById(R.id.chartsView);
        if (mTracksInfo != null)
            mCharts.setPlayerInfo(mTracksInfo);

        mView = view;
        mHideButton = (Button) view.findViewById(R.id.hide_menu);
        mHideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeVisibility();
            }
        });
        // Applies orientation visibility and the one-third-of-screen width as soon as the view
        // exists.
        updateView();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A stored 1 is what changeVisibility writes after collapsing, so the panel comes back
        // collapsed.
        if (PlayerUtils.getPlayerInfo() == 1)
            changeVisibility();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cancelling first keeps a repeated resume from stacking two fixed-rate tasks; the first
        // run happens one period after resuming.
        cancelTask();
        mUiTask = mExecutor.scheduleAtFixedRate(this,
                UPDATE_UI_RATE_MS, UPDATE_UI_RATE_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onPause() {
        // cancel(true) interrupts a run already in progress, which run detects through
        // Thread.interrupted.
        cancelTask();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void run() {
        // Thread.interrupted also clears the flag, so the pool thread is not left interrupted for
        // the next run.
        if (Thread.interrupted()) {
            return;
        }
        // Cheap early exit before touching the activity when nothing is queued.
        if (mUpdateTasks.size() == 0)
            return;
        final BaseSupportActivity activity = (BaseSupportActivity) getActivity();
        if (activity == null || activity.isActivityStopped())
            return;
        // The UI runnable is posted only when a batch was actually handed over, so an empty tick
        // posts nothing.
        if (collectTestData(mUpdate))
            activity.runOnUiThread(mUpdate);
    }

    /**
     * Toggles between the full panel and a strip the width of the hide button, and stores the new
     * state in PlayerUtils: 1 for collapsed, 2 for expanded.
     */
    private void changeVisibility() {
        if (mHideButton != null) {
            final TextView t = (TextView) mView.findViewById(R.id.player_type);
            boolean isVisible = t.getVisibility() == View.VISIBLE;
            if (isVisible) {
                t.setVisibility(View.GONE);
                final ViewGroup.LayoutParams lp = (ViewGroup.LayoutParams) mView.getLayoutParams();
                // The button may not be laid out yet, for example when called from onViewCreated,
                // so a zero width falls back to 40 dp; at density 2.0 that is 80 px.
                lp.width = mHideButton.getWidth();
                if (lp.width == 0)
                    lp.width = (int) (HIDE_BUTTON_WIDTH_DP * this.getResources().getDisplayMetrics().density);
                mCharts.setVisibility(View.INVISIBLE);
                mView.setLayoutParams(lp);
                final ViewParent parent = mView.getParent();
                if (parent != null)
                    parent.requestLayout();
            } else {
                t.setVisibility(View.VISIBLE);
                mCharts.setVisibility(View.VISIBLE);
                // Expanding goes back through updateView, which restores the one-third width that
                // collapsing replaced.
                updateView();
            }
            PlayerUtils.setPlayerInfo(isVisible ? 1 : 2);
        }
    }

    /**
     * Sets visibility from orientation and whether PlayerUtils reports player info, then sets the
     * width to a third of the display.
     */
    private void updateView() {
        if (mView != null) {
            int orintation = getResources().getConfiguration().orientation;
            if (orintation == Configuration.ORIENTATION_LANDSCAPE || orintation == 3)
                mView.setVisibility(View.VISIBLE);
            else if (orintation == Configuration.ORIENTATION_PORTRAIT)
                mView.setVisibility(View.INVISIBLE);

            // This check runs after the orientation check, so missing player info hides the panel
            // even in landscape.
            if (!PlayerUtils.hasPlayerInfo()) {
                mView.setVisibility(View.INVISIBLE);
            }
            Point displaySize = Util.getDisplaySize((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE));
            final ViewGroup.LayoutParams lp = (ViewGroup.LayoutParams) mView.getLayoutParams();
            // For a display 1920 px wide the panel becomes 640 px wide.
            lp.width = (int) (displaySize.x / 3);
            mView.setLayoutParams(lp);
            final ViewParent parent = mView.getParent();
            if (parent != null)
                parent.requestLayout();
        }
    }

    private void cancelTask() {
        if (mUiTask != null) {
            mUiTask.cancel(true);
            mUiTask = null;
        }
    }

    private synchronized void addTask(int id, String text) {
        mUpdateTasks.append(id, text);
    }

    /**
     * Hands the queued batch to mUpdate and starts a fresh array, so later addTask calls write to
     * a new array while the UI thread reads the old one.
     */
    private synchronized boolean collectTestData(UpdateTextUi update) {
        boolean hasData = false;
        if (mUpdateTasks.size() > 0) {
            mUpdate.setData(mUpdateTasks);
            mUpdateTasks = new SparseArray<String>();
            hasData = true;
        }
        return hasData;
    }

    /**
     * Applies one batch of id-to-text pairs on the UI thread. The field map is built once from the
     * inflated view, and a batch is set through setData before the runnable is posted.
     */
    private static class UpdateTextUi implements Runnable {
        private final SparseArray<TextView> mFields;
        private SparseArray<String> mValues;

        public UpdateTextUi(View container, int... fields) {
            mFields = new SparseArray<TextView>(fields.length);
            for (int f : fields)
                mFields.append(f, (TextView) container.findViewById(f));
        }

        private void setData(SparseArray<String> values) {
            mValues = values;
        }

        @Override
        public void run() {
            if (mValues != null) {
                for (int i = 0, l = mValues.size(); i < l; i++) {
                    int id = mValues.keyAt(i);
                    String value = mValues.valueAt(i);
                    // Throws a NullPointerException if the id was not among the constructor's
                    // fields.
                    mFields.get(id).setText(value);
                }
                // Clearing the batch makes a second run without new data do nothing.
                mValues = null;
            }
        }
    }

    /**
     * One legend entry for a chart. An EMPTY id marks a title that shows no value and draws no
     * line.
     */
    private static class DescriptionText {
        String mText;
        PlayerQOS.ID mId;
        int mColor = 0;

        public DescriptionText(String text, PlayerQOS.ID id, int color) {
            mText = text;
            mId = id;
            mColor = color;
        }
    }

    /**
     * One chart sample. Bandwidth and time fields hold pixel heights above a chart's baseline,
     * already converted by getPeriodValue, while the buffer fields hold raw values.
     */
    private static class PlayerQOSPoint {
        float mStreamBandwidthPoint = 0;
        float mNetBandwidthPoint = 0;
        float mNetTotalTimeMs = 0;
        float mNetStartTransferTimeMs = 0;
        float mNetNameLookupTimeMs = 0;
        float mNetConnectTimeMs = 0;
        float mBufferMs = 0;
        float mBufferPercents = 0;
        boolean mResolutionChanged = false;

        float get(PlayerQOS.ID id) {
            switch (id) {
                case NET_BANDWIDTH:
                    return mNetBandwidthPoint;
                case STREAM_BANDWIDTH:
                    return mStreamBandwidthPoint;
                case NET_TOTAL_TIME:
                    return mNetTotalTimeMs;
                case NET_START_TRANSFER_TIME:
                    return mNetStartTransferTimeMs;
                case NET_NAME_LOOKUP_TIME:
                    return mNetNameLookupTimeMs;
                case NET_CONNECT_TIME:
                    return mNetConnectTimeMs;
                case BUFFER_MILI_SECONDS:
                    return mBufferMs;
                case BUFFER_PERCENTS:
                    return mBufferPercents;
            }
            // Ids without a field, such as EMPTY, read as zero height.
            return 0;
        }
    }

    /**
     * One horizontal grid line: its value and an optional text label drawn at the left edge.
     */
    private static class BandwidthInfo {
        public int mValue = 0;
        public String mDescription;

        public BandwidthInfo(int value) {
            mValue = value;
            mDescription = "";
        }

        public BandwidthInfo(int value, String description) {
            mValue = value;
            mDescription = description;
        }
    }

    /**
     * Draws, from the top down, a bandwidth chart, a timing chart on tablets only, and a buffer
     * bar. Samples arrive through synchronized setQOS and are snapshotted under the same lock in
     * drawAll. Each value is placed on a grid of evenly spaced lines whose labels need not be
     * evenly spaced, so a line's height tells its band rather than a linear scale.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static class BandwidthChartsView extends View {
        public static final int NET_COLOR = 0xFF00FF00;
        public static final int STREAM_COLOR = 0xFFFF00FF;
        public static final int TIME_COLOR_TOTAL = 0xFF00FF00;
        public static final int TIME_COLOR_CONNECT = Color.WHITE;
        public static final int TIME_COLOR_START = 0xFFFF00FF;
        public static final int TIME_COLOR_LOOKUP = 0xFF0000FF;
        /**
         * Chart height in density-independent units; initializeGrid multiplies it by the integer
         * part of the density.
         */
        private static final int CHART_HEIGHT = 100;
        /**
         * Used as the vertical gap between sections, scaled by density, and as the dash lengths of
         * the grid lines.
         */
        private static final int CHART_DELIMITER = 20;
        /**
         * Number of samples kept and also the number of horizontal slots across the chart width.
         */
        private static final int MAX_COLLECTED_VALUES = 32;
        private static final int DEFAULT_STROKE_WIDTH = 1;
        //bandwidth
        private static final int MAX_BANDWIDTH_KBS = 16 * 1024;
        //times
        private static final int MAX_TIMEOUT_MS = 10000;
        private static final int LOW_BUFFER_PERCENTS = 30;
        private static final int MID_BUFFER_PERCENTS = 50;
        private static final int DEFAULT_GRID_SIZE = 4;
        private static final int CHART_CIRCLE_RADIUS = 4;
        private float mTextSizeNano = 0;
        private ArrayList<BandwidthInfo> mBandwidths;
        private Path mBandwidthGrid = new Path();
        private Path mTimesGrid = new Path();
        private Path mPath = new Path();
        private Path mBandwidthBuffer = new Path();
        private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private CornerPathEffect mCornerPathEffect;
        private DashPathEffect mDashPathEffect;
        /**
         * Always holds 32 samples: initialize fills it and setQOS drops the oldest before each
         * add.
         */
        private Deque<PlayerQOSPoint> mQOSQueue = new ArrayDeque<PlayerQOSPoint>(MAX_COLLECTED_VALUES);
        private float mChartWidth = 0;
        private float mChartHeight = 0;
        private float mDestiny = 0;
        private ArrayList<BandwidthInfo> mTimeouts = new ArrayList<BandwidthInfo>();
        private PlayerQOS mLastQOS = null;
        private int mStreamBandwidth = 0;
        ArrayList<DescriptionText> mBandwidthDescription = new ArrayList<DescriptionText>();
        ArrayList<DescriptionText> mTimesDescrioption = new ArrayList<DescriptionText>();
        private boolean mIsTablet = false;

        public BandwidthChartsView(Context context) {
            super(context);
            initialize(context);
        }

        public BandwidthChartsView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initialize(context);
        }

        public BandwidthChartsView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initialize(context);
        }

        /**
         * Converts with the grid current at call time, so if setPlayerInfo has not run yet,
         * mBandwidths is null and the bandwidth heights are stored as zero.
         */
        synchronized public void setQOS(PlayerQOS qos) {
            mLastQOS = qos;
            final PlayerQOSPoint p = new PlayerQOSPoint();
            p.mNetBandwidthPoint = bandwidthToPoint(qos.mNetworkBandwidth);
            p.mStreamBandwidthPoint = bandwidthToPoint(qos.mStreamBandwidth);
            p.mNetTotalTimeMs = timeToPoint(qos.mNetTotalTimeMs);
            p.mNetConnectTimeMs = timeToPoint(qos.mNetConnectTimeMs);
            p.mNetNameLookupTimeMs = timeToPoint(qos.mNetNameLookupTimeMs);
            p.mNetStartTransferTimeMs = timeToPoint(qos.mNetStartTransferTimeMs);
            p.mBufferPercents = qos.mBufferLengthPercents;
            p.mBufferMs = qos.mBufferLengthMsec;

            mStreamBandwidth = qos.mStreamBandwidth;
            if (mQOSQueue.size() >= MAX_COLLECTED_VALUES)
                mQOSQueue.poll();
            mQOSQueue.add(p);

            // postInvalidate rather than invalidate, because this can be called from a thread
            // other than the UI thread.
            postInvalidate();
        }

        synchronized public void setResolutuion(int w, int h) {
            if (!mQOSQueue.isEmpty()) {
                final PlayerQOSPoint p = mQOSQueue.getLast();
                // Only a sample with both bandwidth lines above zero gets the resolution-change
                // circle; the prefilled zero samples are never flagged.
                if (p.mNetBandwidthPoint != 0 && p.mStreamBandwidthPoint != 0)
                    p.mResolutionChanged = true;
            }
        }

        /**
         * Builds the bandwidth grid: 0, then each type-1 track that is not "auto" with its
         * resolution as label, then four lines evenly spaced up to MAX_BANDWIDTH_KBS. A
         * non-numeric bandwidth string makes Integer.parseInt throw NumberFormatException.
         */
        private void setPlayerInfo(PlayerTrackInfo[] getTracksInfo) {
            if (getTracksInfo != null && getTracksInfo.length > 0) {
                int maxBandwidth = 0;
                mBandwidths = new ArrayList<BandwidthInfo>();
                mBandwidths.add(new BandwidthInfo(0));
                // The array is walked from the end. getPeriodValue expects ascending values, so
                // tracks listed from highest to lowest bandwidth give an ascending grid.
                for (int i = getTracksInfo.length - 1; i >= 0; i--)
                    if (getTracksInfo[i].getTrackType() == 1 &&
                            !"auto".equals(getTracksInfo[i].getResolution())) {
                        maxBandwidth = Integer.parseInt(getTracksInfo[i].getBandwidth());
                        mBandwidths.add(new BandwidthInfo(maxBandwidth, getTracksInfo[i].getResolution()));
                    }
                // maxBandwidth is the last track added. For tracks 3000, 1500, 800 in that order,
                // the grid is 0, 800, 1500, 3000, then steps of 3346 give 6346, 9692, 13038,
                // 16384.
                int grid = (MAX_BANDWIDTH_KBS - maxBandwidth) / DEFAULT_GRID_SIZE;
                for (int i = 1; i <= DEFAULT_GRID_SIZE; i++)
                    mBandwidths.add(new BandwidthInfo(maxBandwidth + (grid * i), ""));
            }

        }

        private void initialize(Context context) {
            mTextSizeNano = getResources().getDimensionPixelSize(R.dimen.text_nano);
            mPaint.setStyle(Style.STROKE);
            mPaint.setStrokeWidth(DEFAULT_GRID_SIZE);
            mPaint.setTextSize(mTextSizeNano);
            mCornerPathEffect = new CornerPathEffect(5);
            // Dash pattern of 20 on, 20 off, 5 on, 20.5 off, used for the inner grid lines.
            float[] inervals = new float[]{CHART_DELIMITER, CHART_DELIMITER, 5, CHART_DELIMITER + .5f};
            mDashPathEffect = new DashPathEffect(inervals, 0);
            mPaint.setPathEffect(mCornerPathEffect);

            // nCopies repeats one zero sample, so the queue starts with 32 references to the same
            // object; the charts begin as flat lines at the baseline.
            mQOSQueue.addAll(
                    new ArrayList<PlayerQOSPoint>(Collections.nCopies(MAX_COLLECTED_VALUES, new PlayerQOSPoint())));

            // Only tablets draw the timing chart; see drawAll.
            mIsTablet = DeviceType.calculate(context).isTablet();

            mBandwidthDescription.add(new DescriptionText("Band(kbs)", PlayerQOS.ID.EMPTY, Color.WHITE));
            mBandwidthDescription.add(new DescriptionText("stream", PlayerQOS.ID.STREAM_BANDWIDTH, STREAM_COLOR));
            mBandwidthDescription.add(new DescriptionText("net", PlayerQOS.ID.NET_BANDWIDTH, NET_COLOR));
            mTimesDescrioption.add(new DescriptionText("Times(ms)", PlayerQOS.ID.EMPTY, Color.WHITE));
            mTimesDescrioption.add(new DescriptionText("connect", PlayerQOS.ID.NET_CONNECT_TIME, TIME_COLOR_CONNECT));
            mTimesDescrioption.add(new DescriptionText("lookup", PlayerQOS.ID.NET_NAME_LOOKUP_TIME, TIME_COLOR_LOOKUP));
            mTimesDescrioption.add(new DescriptionText("start", PlayerQOS.ID.NET_START_TRANSFER_TIME, TIME_COLOR_START));
            mTimesDescrioption.add(new DescriptionText("total", PlayerQOS.ID.NET_TOTAL_TIME, TIME_COLOR_TOTAL));

            // Timing grid values in milliseconds. Lines are evenly spaced, so the scale is
            // stretched at the low end, and values are interpolated linearly within each band.
            mTimeouts.add(new BandwidthInfo(0));
            mTimeouts.add(new BandwidthInfo(10));
            mTimeouts.add(new BandwidthInfo(50));
            mTimeouts.add(new BandwidthInfo(100));
            mTimeouts.add(new BandwidthInfo(400));
            mTimeouts.add(new BandwidthInfo(1000));
            mTimeouts.add(new BandwidthInfo(4000));
            mTimeouts.add(new BandwidthInfo(MAX_TIMEOUT_MS));

            // With no canvas, only the height is set. This lets setQOS convert samples before the
            // first draw, while the width waits for the first canvas.
            initializeGrid(null);
        }

        /**
         * Runs only while either dimension is zero, so the width is taken from the first canvas
         * drawn and kept after that.
         */
        private void initializeGrid(Canvas canvas) {
            if (mChartHeight == 0 || mChartWidth == 0) {
                // The density is truncated: 1.5 gives 1 and a 100 px chart height, while 2.0 gives
                // 200 px.
                mDestiny = (int) this.getResources().getDisplayMetrics().density;
                mChartHeight = mDestiny * CHART_HEIGHT;
                if (canvas != null)
                    mChartWidth = (canvas.getWidth()) - (canvas.getWidth() / 8);
            }
        }

        private String toString(int value) {
            return String.valueOf(value);
        }

        private String bandwidthToValue(int value) {
            return value >= 0 ? String.valueOf(value) : "Timeout!";
        }

        /**
         * startY is the chart's top edge. The returned value is the baseline, startY plus the
         * chart height, which becomes the next section's starting point.
         */
        private float drawBandwidths(Canvas canvas, float startY, PlayerQOSPoint[] qosStats) {
            final float height = startY + mChartHeight;
            drawBandwidthGrid(canvas, height);
            float startX = 0;
            for (DescriptionText t : mBandwidthDescription) {
                String text = t.mText;
                if (t.mId != PlayerQOS.ID.EMPTY && mLastQOS != null)
                    text += " " + bandwidthToValue(mLastQOS.get(t.mId));
                // Legend entries sit along the top edge, each taking an equal share of the width,
                // a third here for three entries.
                drawText(canvas, startX, height - mChartHeight, text, t.mColor, mTextSizeNano);
                startX += mChartWidth / mBandwidthDescription.size();
                if (t.mId != PlayerQOS.ID.EMPTY)
                    drawOnePath(canvas, height, qosStats, t.mId, t.mColor, 2);
            }

            return height;
        }

        /**
         * Draws one series as a polyline, oldest sample on the left, with heights measured upward
         * from the baseline. qosStats must not be empty, because element 0 is read first; drawAll
         * checks for that.
         */
        private void drawOnePath(Canvas canvas, float height, PlayerQOSPoint[] qosStats, PlayerQOS.ID id, int color, int strokeWidth) {
            if (qosStats != null && mPath != null) {
                float circleX, circleY;
                mPath.rewind();
                int size = qosStats.length;
                mPath.moveTo(0, height - qosStats[0].get(id));
                for (int i = 0; size > i && i < MAX_COLLECTED_VALUES; i++) {
                    // With a 1120 px chart the slots are 35 px apart and the newest sample sits at
                    // 31 × 35 = 1085.
                    circleX = (i * mChartWidth / MAX_COLLECTED_VALUES);
                    circleY = height - qosStats[i].get(id);
                    mPath.lineTo(circleX, circleY);
                    // Resolution changes are marked only on the stream line, as a small circle at
                    // that sample.
                    if (qosStats[i].mResolutionChanged && id == PlayerQOS.ID.STREAM_BANDWIDTH) {
                        mPath.addCircle(circleX, circleY, CHART_CIRCLE_RADIUS, Path.Direction.CW);
                    }
                }
                mPaint.setStyle(Style.STROKE);
                mPaint.setStrokeWidth(strokeWidth);
                // The grid drawing leaves the dash effect on the shared paint, so the corner
                // effect is set again here.
                mPaint.setPathEffect(mCornerPathEffect);
                mPaint.setColor(color);
                canvas.drawPath(mPath, mPaint);
            }
        }

        /**
         * Draws the frame, then one dashed line per grid value, spaced chartHeight divided by the
         * count. Value 0 sits on the baseline and the last line stays one step below the top edge,
         * matching the heights getPeriodValue returns.
         */
        private void drawBandwidthGrid(Canvas canvas, float height) {
            mBandwidthGrid.addRect(0, height - mChartHeight, mChartWidth, height, Path.Direction.CW);
            mPaint.setStyle(Style.STROKE);
            mPaint.setColor(0xFFCCCCCC);
            mPaint.setStrokeWidth(DEFAULT_STROKE_WIDTH);
            canvas.drawPath(mBandwidthGrid, mPaint);
            mBandwidthGrid.rewind();

            if (mBandwidths != null) {

                mPaint.setStyle(Style.FILL);
                float y = 0, step = 0;
                int bandwidth;
                int totalY = mBandwidths.size();
                step = mChartHeight / totalY;
                for (int i = 0; i < totalY; i++) {
                    y = height - i * step;
                    mBandwidthGrid.moveTo(0, y);
                    mBandwidthGrid.lineTo(mChartWidth, y);
                    bandwidth = mBandwidths.get(i).mValue;
                    int color = 0xFFCCCCCC;
                    String bwInKbps = toString(bandwidth);
                    // The line whose value equals the latest stream bandwidth is labelled in
                    // green.
                    if (bandwidth == mStreamBandwidth)
                        color = 0xFF00FF00;
                    if (!TextUtils.isEmpty(mBandwidths.get(i).mDescription))
                        drawText(canvas, 0, y, mBandwidths.get(i).mDescription, color, mTextSizeNano);
                    // The value label goes just right of the chart, shifted down by half the text
                    // size to centre it on the line.
                    drawText(canvas, mChartWidth, y + mPaint.getTextSize() / 2, bwInKbps, color, mTextSizeNano);
                }

                mPaint.setColor(0xFFCCCCCC);
                mPaint.setStrokeWidth(DEFAULT_STROKE_WIDTH);
                mPaint.setPathEffect(mDashPathEffect);
                canvas.drawPath(mBandwidthGrid, mPaint);
            }
        }

        /**
         * Maps a raw value to a height using the evenly spaced lines of source: index times step,
         * plus a linear fraction inside the band. Zero and negative values give 0, and values at
         * or above the last line give the full chart height. With the timing grid, a 200 px chart
         * and 250 ms: the step is 200 / 8 = 25, 250 falls between 100 at index 3 and 400, the
         * fraction is 150 / 300 = 0.5, and the result is 3.5 × 25 = 87.5.
         */
        private float getPeriodValue(ArrayList<BandwidthInfo> source, Integer value) {
            float result = 0;
            if (source != null && value != 0) {
                int total = source.size();
                if (total == 0)
                    return result;
                int maxValue = source.get(total - 1).mValue;
                if (value < maxValue) {
                    int next, current;
                    float step = mChartHeight / total;
                    for (int index = 0; index < total; index++) {
                        current = source.get(index).mValue;
                        next = 0;
                        if (index + 1 < total)
                            next = source.get(index + 1).mValue;
                        // The last entry compares against next = 0 and can never match here; that
                        // case is already handled by the full-height branch.
                        if (value > current && value < next) {
                            float shift = 1;
                            float elem = next - current;
                            // fraction of the way from the current grid line to the next one
                            if (elem > 0)
                                shift = (value - current) / elem;
                            result = index + shift;
                            break;
                        } else if (value == current) {
                            result = index;
                            break;
                        }
                    }
                    result *= step;
                } else {
                    result = mChartHeight;
                }
            }
            return result;
        }

        private float bandwidthToPoint(int source) {
            return getPeriodValue(mBandwidths, source);
        }

        private float timeToPoint(int source) {
            return getPeriodValue(mTimeouts, source);
        }

        private void drawTimesGrid(Canvas canvas, float height) {
            mTimesGrid.addRect(0, height - mChartHeight, mChartWidth, height, Path.Direction.CW);
            mPaint.setStyle(Style.STROKE);
            mPaint.setColor(0xFFCCCCCC);
            mPaint.setStrokeWidth(DEFAULT_STROKE_WIDTH);
            canvas.drawPath(mTimesGrid, mPaint);
            mTimesGrid.rewind();

            mPaint.setStyle(Style.FILL);
            float y = 0, step = 0;
            int bandwidth;
            int totalY = mTimeouts.size();
            step = mChartHeight / totalY;
            for (int i = 0; i < totalY; i++) {
                y = height - i * step;
                mTimesGrid.moveTo(0, y);
                mTimesGrid.lineTo(mChartWidth, y);
                bandwidth = mTimeouts.get(i).mValue;
                mPaint.setColor(0xFFCCCCCC);
                drawText(canvas, mChartWidth, y + mPaint.getTextSize() / 2, toString(bandwidth), Color.WHITE, mTextSizeNano);
            }

            mPaint.setColor(0xFFCCCCCC);
            mPaint.setStrokeWidth(DEFAULT_STROKE_WIDTH);
            mPaint.setPathEffect(mDashPathEffect);
            canvas.drawPath(mTimesGrid, mPaint);
        }

        /**
         * Leaves a density-scaled gap below the previous section before this chart's area, and
         * returns this chart's baseline.
         */
        private float drawTimes(Canvas canvas, float startY, PlayerQOSPoint[] qosStats) {
            float height = startY + mDestiny * CHART_DELIMITER + mChartHeight;
            drawTimesGrid(canvas, height);
            float startX = 0;
            for (DescriptionText t : mTimesDescrioption) {
                String text = t.mText;
                if (t.mId != PlayerQOS.ID.EMPTY && mLastQOS != null)
                    text += " " + Integer.toString(mLastQOS.get(t.mId));
                drawText(canvas, startX, height - mChartHeight, text, t.mColor, mTextSizeNano);
                startX += mChartWidth / mTimesDescrioption.size();
                if (t.mId != PlayerQOS.ID.EMPTY)
                    drawOnePath(canvas, height, qosStats, t.mId, t.mColor, 2);
            }
            return height;
        }

        /**
         * Changes the shared paint's size, style, colour and stroke, so callers set the paint
         * again before drawing paths.
         */
        private void drawText(Canvas canvas, float x, float y, String title, int color, float textSize) {
            mPaint.setTextSize(textSize);
            mPaint.setStyle(Style.FILL);
            mPaint.setColor(color);
            mPaint.setStrokeWidth(2);
            canvas.drawText(title, x, y, mPaint);
        }

        /**
         * Draws the latest buffer level as a thick horizontal bar across up to 60% of the chart
         * width, with a text readout at its end. It uses mLastQOS rather than the sample history.
         */
        private void drawBuffer(Canvas canvas, float startY, PlayerQOSPoint[] qosStats) {
            if (mLastQOS != null) {
                mPaint.setStyle(Style.STROKE);
                mPaint.setStrokeWidth(8);
                mPaint.setPathEffect(mCornerPathEffect);
                float buffer = mLastQOS.get(PlayerQOS.ID.BUFFER_PERCENTS);
                // The division is on integers before widening, so 2500 ms shows as 2.0 seconds.
                float bufferMs = mLastQOS.get(PlayerQOS.ID.BUFFER_MILI_SECONDS) / 1000;
                float width = mChartWidth * 6 / 10;

                mBandwidthBuffer.moveTo(0, startY);
                mBandwidthBuffer.lineTo(width * buffer / 100, startY);
                // Exactly 30% falls through both tests and is drawn green, and so does 50%; only
                // values strictly between 30 and 50 are yellow.
                if (buffer < LOW_BUFFER_PERCENTS)
                    mPaint.setColor(Color.RED);
                else if (buffer > LOW_BUFFER_PERCENTS && buffer < MID_BUFFER_PERCENTS)
                    mPaint.setColor(Color.YELLOW);
                else
                    mPaint.setColor(Color.GREEN);
                canvas.drawPath(mBandwidthBuffer, mPaint);
                mBandwidthBuffer.rewind();

                String text = "Buf: " + String.valueOf(buffer) + "(%)" + " ~ " + String.valueOf(bufferMs) + "(sec)";
                drawText(canvas, width, startY, text, Color.WHITE, mTextSizeNano);
            }
        }

        private void drawAll(Canvas canvas) {
            initializeGrid(canvas);
            PlayerQOSPoint[] qosStats;
            synchronized (this) {
                // Copying under the lock that setQOS holds gives a consistent snapshot while
                // drawing runs without the lock.
                qosStats = mQOSQueue.toArray(new PlayerQOSPoint[0]);
            }
            if (qosStats != null && qosStats.length > 0) {
                // At density 2 the bandwidth baseline is at 40 + 200 = 240. On a tablet the timing
                // baseline is 240 + 40 + 200 = 480, and the buffer bar is drawn at 520.
                float height = mDestiny * CHART_DELIMITER;
                height = drawBandwidths(canvas, height, qosStats);
                if (mIsTablet)
                    height = drawTimes(canvas, height, qosStats);
                height += mDestiny * CHART_DELIMITER;
                drawBuffer(canvas, height, qosStats);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            drawAll(canvas);
        }
    }
}
