/*
 * Links a ScheduleRulerView and a ScheduleCastListView to one list of channels, where each channel
 * holds casts placed on a time axis. The constructor sets the axis start to the current time,
 * sizes the ruler and installs a CastListAdapter. After that, AddChannel and setCasts change the
 * channel list and notify the adapter. The channel list, the start time and the row height are
 * static, so all helpers and adapters share them, and each new helper resets the start time for
 * all of them. The horizontal offset belongs to the adapter: OnOffsetChange adds to it, sends it
 * to the ruler and rebinds the rows. Inert replays a decaying speed as offset changes posted to
 * the main thread.
 */
package com.talnemex.tv.market.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.talnemex.R;
import com.talnemex.tv.market.items.Cast;
import com.talnemex.utils.LogTv;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScheduleHelper {
    private static final String TAG = "ScheduleHelper";

    private Activity m_Activity;
    private ScheduleCastListView m_ListView;
    private ScheduleRulerView m_ScheduleRulerView;
    /**
     * Static: each constructor overwrites it, and every adapter reads it when binding rows.
     */
    private static long m_StartTime = 0;

    /**
     * Static pixel height that getView applies to each newly inflated row.
     */
    private static int m_RowHeight;
    private CastListAdapter m_ListAdapter;

    /**
     * A channel with the same id is removed and added again at the end of the list. Replacing a
     * channel therefore moves it to the bottom and leaves it with an empty cast list. The
     * constructor must have run first, because m_ListAdapter is dereferenced.
     */
    public void AddChannel(String a_Id, String a_Name, Bitmap a_Preview)
    {
        LogTv.v(TAG, "Adding channel " + a_Id);
        ScheduleChannel channel = m_ListAdapter.FindChannel(a_Id);
        if (channel != null) {
            CastListAdapter.m_Channels.remove(channel);
        }
        CastListAdapter.m_Channels.add(new ScheduleChannel(a_Id, a_Name, null, a_Preview));
        m_ListAdapter.notifyDataSetChanged();
    }
    /**
     * Same as the bitmap version, but with no preview, so the row loads its icon from the URL when
     * drawn.
     */
    public void AddChannel(String a_Id, String a_Name, String a_Url)
    {
        LogTv.v(TAG, "Adding channel " + a_Id);
        ScheduleChannel channel = m_ListAdapter.FindChannel(a_Id);
        if (channel != null) {
            CastListAdapter.m_Channels.remove(channel);
        }
        CastListAdapter.m_Channels.add(new ScheduleChannel(a_Id, a_Name, null, a_Url));
        m_ListAdapter.notifyDataSetChanged();
    }

    /**
     * AddChannel always creates a channel with an empty cast list, so after setCasts the channel
     * holds exactly the elements of a_Casts, in a new list.
     */
    public void AddChannel(String a_Id, String a_Name, String a_Url, ArrayList<Cast> a_Casts) {
        LogTv.v(TAG, "Adding channel " + a_Id);
        AddChannel(a_Id, a_Name, a_Url);
        setCasts(a_Id, a_Casts);
        m_ListAdapter.notifyDataSetChanged();
    }

    /**
     * Appends the casts and does not replace them, so calling it twice with the same list
     * duplicates every cast. If there is no adapter or the id is unknown, nothing changes. A null
     * a_Casts throws at the log line, before any check.
     */
    public void setCasts(String a_ChannelId, ArrayList<Cast> a_Casts)
    {
        LogTv.v(TAG, "setting casts for " + a_ChannelId + ", casts = " + a_Casts.toString());
        if (m_ListAdapter != null) {
            ScheduleChannel channel = m_ListAdapter.FindChannel(a_ChannelId);
            if (channel != null)
            {
                // Channels built by either ScheduleChannel constructor always get a non-null list,
                // so this branch is taken unless m_Casts was later set to null.
                if (channel.m_Casts != null) {
                    channel.m_Casts.addAll(a_Casts);
                    m_ListAdapter.notifyDataSetChanged();
                }
                else
                {
                    LogTv.e(TAG, "error adding casts, channel.m_Casts = null!");
                }
            }
        }
    }

    public ScheduleHelper(Activity a_Activity, ScheduleRulerView a_ScheduleRulerView, ScheduleCastListView a_CastListView)
    {
        LogTv.v(TAG, "ScheduleHelper");
        m_Activity = a_Activity;
        // getDimension returns pixels as a float, and the cast truncates the fraction.
        m_RowHeight = (int)m_Activity.getResources().getDimension(R.dimen.ROW_HEIGHT);

        Time tm = new Time("UTC");
        tm.setToNow();
        // Epoch milliseconds for the current moment. The ruler and every row measure pixel
        // positions from this value.
        m_StartTime = tm.toMillis(false);

        m_ScheduleRulerView = a_ScheduleRulerView;
        {
            // The ruler must already have layout params, as a view inflated from a layout does.
            // Otherwise this line throws.
            ViewGroup.LayoutParams lp = m_ScheduleRulerView.getLayoutParams();
            lp.height = (int)m_Activity.getResources().getDimension(R.dimen.RULER_HEIGHT);
            m_ScheduleRulerView.setLayoutParams(lp);
        }
        m_ScheduleRulerView.setStartTime(m_StartTime);

        m_ListView = a_CastListView;
        m_ListAdapter = new CastListAdapter(m_Activity, m_ScheduleRulerView);
        m_ListView.setAdapter(m_ListAdapter);

        LogTv.v(TAG, "ScheduleHelper end");
    }

    public static class ScheduleChannel
    {
        // pixels per millisecond
        public final static double LENGTH_RATIO = 0.0002;
        /**
         * Converts a time to pixels from the axis start. For example, one hour after the start is
         * 3,600,000 × 0.0002 = 720 px. Earlier times give negative values, and the cast truncates
         * toward zero.
         */
        public static int toPixels(long a_Millis, long a_StartTime)
        {
            return (int)(((double)(a_Millis - a_StartTime))*LENGTH_RATIO);
        }
        /**
         * The inverse of toPixels: 720 px maps to start + 3,600,000 ms.
         */
        public static long toMillis(int a_Pixels, long a_StartTime)
        {
            return (long)((double)a_Pixels/LENGTH_RATIO+ a_StartTime);
        }

        public String m_Id;
        public String m_Name;
        public Bitmap m_Preview;
        public String m_Url;

        public ArrayList<Cast> m_Casts;

        /**
         * The given list is kept by reference. A null list is replaced by an empty one, so m_Casts
         * starts non-null.
         */
        public ScheduleChannel(String a_Id, String a_Name, ArrayList<Cast> a_Casts, Bitmap a_Preview) {
            m_Id = a_Id;
            m_Name = a_Name;
            m_Casts = a_Casts;
            if (m_Casts == null)
            {
                m_Casts = new ArrayList<Cast>();
            }
            m_Preview = a_Preview;
        }

        public ScheduleChannel(String a_Id, String a_Name, ArrayList<Cast> a_Casts, String a_Url) {
            m_Id = a_Id;
            m_Name = a_Name;
            m_Casts = a_Casts;
            if (m_Casts == null)
            {
                m_Casts = new ArrayList<Cast>();
            }
            m_Url = a_Url;
        }
    }

    public static class CastListAdapter extends ArrayAdapter<ScheduleChannel> implements ScheduleRowView.OnOffsetChangeListener {
        private final Context context;
        /**
         * Static and handed to ArrayAdapter, so the adapter's view of the data and
         * ScheduleHelper's direct add/remove work on the same list, shared by all adapters.
         */
        private static final ArrayList<ScheduleChannel> m_Channels = new ArrayList<ScheduleChannel>();
        private ScheduleRulerView m_ScheduleRulerView;
        /**
         * The running horizontal pixel offset, given to each row as it is bound and to the ruler
         * on every change.
         */
        public int m_Offset;
        ExecutorService m_ExecutorService = null;

        public CastListAdapter(Context context, ScheduleRulerView a_ScheduleRulerView) {
            super(context, R.layout.schedule_row, m_Channels);
            this.context = context;
            m_ScheduleRulerView = a_ScheduleRulerView;
            m_ExecutorService= Executors.newSingleThreadExecutor();
        }

        /**
         * A linear search that returns the first channel whose id matches. A null a_ChannelId
         * throws in contentEquals.
         */
        public ScheduleChannel FindChannel(String a_ChannelId)
        {
            if (m_Channels != null) {
                int size = m_Channels.size();
                for (int i = 0; i < size; i++) {
                    if (m_Channels.get(i).m_Id.contentEquals(a_ChannelId)) {
                        return m_Channels.get(i);
                    }
                }
            }
            return null;
        }

        @Override
        public int getCount()
        {
            return m_Channels.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Recycled rows are reused as they are, and only a missing row is inflated. The cast
            // assumes that every recycled view is a ScheduleRowView.
            ScheduleRowView rowView = (ScheduleRowView)convertView;
            if (rowView == null)
            {
                try
                {
                    rowView = (ScheduleRowView)inflater.inflate(R.layout.schedule_row, parent, false);
                    // findViewById returns the view itself when its own id matches, so here the
                    // inflated root ScheduleRowView is its own result.
                    rowView = (ScheduleRowView) rowView.findViewById(R.id.schedule_row_view);
                    ViewGroup.LayoutParams lp = rowView.getLayoutParams();
                    lp.height = m_RowHeight;
                    rowView.setLayoutParams(lp);
                }catch (Exception e)
                {
                    // If inflation fails, rowView stays null and the next line throws.
                    e.printStackTrace();
                }
            }
            // Rows receive the offset only here, so each offset change rebinds the visible rows
            // through notifyDataSetChanged.
            rowView.setChannelAndOffset(m_Channels.get(position), m_Offset, m_StartTime);
            return rowView;
        }

        @Override
        public void OnOffsetChange(int a_Turn) {
            m_Offset += a_Turn;
            m_ScheduleRulerView.setOffset(m_Offset);
            notifyDataSetChanged();
        }

        public void Inert(float a_Speed){
            // All runs share the adapter's single thread, so a second call waits until the first
            // one's speed has decayed.
            m_ExecutorService.submit(new DrawRunnable(a_Speed, this));
        }

        class DrawRunnable implements Runnable
        {
            float m_Speed;
            private long prevTime;
            CastListAdapter m_CastListAdapter;

            public DrawRunnable(float speed, CastListAdapter a_CastListAdapter){
                m_Speed = speed;
                m_CastListAdapter = a_CastListAdapter;
                prevTime = System.currentTimeMillis();
            }
            @Override
            public void run() {
                LogTv.v(TAG, "DrawRunnable.run m_Speed = " + m_Speed);
                while (m_Speed > 0.01f) {
                    long now = System.currentTimeMillis();

                    long elapsedTime = now - prevTime;

                    if(elapsedTime > 30) {
                        LogTv.v(TAG, "m_Speed = " + m_Speed);
                        prevTime = now;
                        m_Speed *= ScheduleCastListView.slowdown_multiplicator;
                        // The offset and view updates are posted from the executor thread to
                        // the UI thread.
                        final int turn = (int)(-m_Speed*elapsedTime);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                m_CastListAdapter.OnOffsetChange(turn);
                            }
                        });
                    }
                }
            }
        }
    }
}
