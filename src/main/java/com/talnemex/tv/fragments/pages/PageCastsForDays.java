/*
 * Shows the casts of one channel day by day, built on PageCastsBase's request and answer cycle.
 * The channel comes from the arguments in onCreate. Each onResume and each day change asks for the
 * day that starts at the configured timetable_begin hour, mDayOffset days from today. The day's
 * tag, the channel id plus the Julian day, makes answers for other days drop out. The activity
 * supplies optional calendar and page listeners in onAttach, and item clicks go to one of them.
 */
package com.talnemex.tv.fragments.pages;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.talnemex.R;
import com.talnemex.app.Application;
import com.talnemex.tv.fragments.behave.CalendarEvents;
import com.talnemex.tv.market.items.Cast;
import com.talnemex.tv.market.ui.fragments.CastsForDatesFragment;
import com.talnemex.tv.market.ui.fragments.MarketBaseUiFragment;

import java.util.List;

/**
 * Full screen EPG of a channel, one day at a time: prev and next move the day, the date title
 * returns to today. A click on a cast opens its description page (its href), where it can be added
 * to the calendar; a cast without one that has not ended is written to the calendar at once. The
 * page bundle is the one PageCastAndPreview opened it with ("channel", "cast").
 */
public class PageCastsForDays extends PageCastsBase implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Argument flag: true starts the switcher on the casts child.
     */
    private static final String KEY_HAS_CASTS = "cast";
    /**
     * One day in millis, 86,400,000; used both as the request span and as the unit of the cache
     * lifetime.
     */
    private static final long DAY_INTERVAL = 24 * 60 * 60 * 1000L;
    /**
     * Cached casts of a day stay valid for four days.
     */
    private static final long EXPIRES_INTERVAL = 4 * DAY_INTERVAL;
    private static final int DATE_FORMAT_FLAGS =
            DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_WEEKDAY
                    | DateUtils.FORMAT_NO_YEAR;

    private ViewSwitcher mSwitcher;
    private TextView mDescription;
    private TextView mDateText;
    private ListView mCastsList;
    /**
     * Days from today: 0 is today, -1 yesterday, 1 tomorrow. It is not saved, so a recreated
     * fragment starts on today.
     */
    private int mDayOffset;
    /**
     * Reused scratch Time; getDayStart resets it from now on every call, and its gmtoff feeds the
     * Julian day of the tag.
     */
    private final Time mDayTime = new Time();
    private CastsForDatesFragment.OnCalendarEventLitener mCalendarListener;
    private MarketBaseUiFragment.OnMarketPageRequestListener mPageListener;

    public static PageCastsForDays newInstance(Bundle page) {
        final PageCastsForDays result = new PageCastsForDays();
        result.setArguments(page);
        return result;
    }

    /**
     * The page bundle this page was opened with, to open the channel page again.
     */
    public Bundle getData() {
        return getArguments();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Either listener may be null, and both are checked before use.
        mCalendarListener = castActivity(CastsForDatesFragment.OnCalendarEventLitener.class);
        mPageListener = castActivity(MarketBaseUiFragment.OnMarketPageRequestListener.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            mCurrentChannel = args.getParcelable(PageCastAndPreview.KEY_CURRENT_CHANNEL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter is created here, before onViewCreated replays queued answers, so those
        // answers find it.
        mCastsAdapter = new CastsListAdapter(inflater) {
            @Override
            protected View inflateItem(LayoutInflater inflater, ViewGroup container) {
                return inflater.inflate(R.layout.cast_item_full, container, false);
            }
        };

        final View result = inflater.inflate(R.layout.main_preview_casts_full, container, false);
        result.findViewById(R.id.prevDay).setOnClickListener(this);
        result.findViewById(R.id.nextDay).setOnClickListener(this);
        mDateText = (TextView) result.findViewById(R.id.title);
        mDateText.setOnClickListener(this);

        mSwitcher = (ViewSwitcher) result.findViewById(R.id.preview_cast_switcher);
        mDescription = (TextView) result.findViewById(R.id.preview_cast_text);
        mDescription.setText(mCurrentChannel == null ? null : mCurrentChannel.mDescription);
        mCastsList = (ListView) result.findViewById(R.id.preview_cast_list);
        mCastsList.setAdapter(mCastsAdapter);
        mCastsList.setOnItemClickListener(this);

        // Starts on the casts when the channel page was showing casts; the request in onResume
        // fills them.
        final Bundle args = getArguments();
        // Child 0 is the description and child 1 the cast list, matching switchToDescription and
        // switchToCasts.
        mSwitcher.setDisplayedChild(args != null && args.getBoolean(KEY_HAS_CASTS) ? 1 : 0);
        updateDate();
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        requestDayCasts();
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.prevDay) {
            mDayOffset--;
        } else if (id == R.id.nextDay) {
            mDayOffset++;
        } else if (id == R.id.title) {
            mDayOffset = 0;
        } else {
            // Any other view returns before clearing, so the adapter and the request stay as they
            // were.
            return;
        }
        // The previous day's casts are cleared so they are not shown under the new date.
        mCastsAdapter.setData(null);
        mCastsAdapter.notifyDataSetChanged();
        updateDate();
        // A new day gives a new tag, so an answer still pending for the old day is ignored when it
        // arrives.
        requestDayCasts();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < mCastsAdapter.getCount()) {
            final Cast cast = (Cast) mCastsAdapter.getItem(position);
            // A href takes priority over the calendar; a cast with neither a href nor an end in
            // the future does nothing.
            if (!TextUtils.isEmpty(cast.mHref) && mPageListener != null) {
                mPageListener.urlSend(cast.mHref);
            } else if (mCalendarListener != null && cast.mEnd > getCurrentTime()) {
                // Only casts that have not ended can be written as calendar events.
                mCalendarListener.writeCalendarEvent(CalendarEvents.writeToBundle(new Bundle(), cast));
            }
        }
    }

    @Override
    protected void switchToCasts() {
        if (mSwitcher != null) {
            mSwitcher.setDisplayedChild(1);
        }
    }

    @Override
    protected void switchToDescription() {
        if (mSwitcher != null) {
            mSwitcher.setDisplayedChild(0);
        }
    }

    @Override
    public boolean hasCasts() {
        return mSwitcher != null && mSwitcher.getDisplayedChild() == 1;
    }

    @Override
    protected void onCastsSet(List<Cast> casts, int currentCast, int seconds) {
        if (mCastsList != null) {
            // Scrolls to the cast that is on now, or to the top when there is none.
            mCastsList.setSelection(currentCast >= 0 ? currentCast : 0);
        }
    }

    /**
     * Asks for the casts of the shown day, from timetable_begin of that day for 24 hours. Every
     * day is cached under the channel id plus its Julian day.
     */
    private void requestDayCasts() {
        if (mCurrentChannel == null) {
            return;
        }
        final long from = getDayStart();
        final String id = mCurrentChannel.getId();
        // The tag is the id followed directly by the Julian day digits, so the same channel and
        // day always give the same tag and another day gives a different one.
        final String tag = id + Time.getJulianDay(from, mDayTime.gmtoff);
        // The cache expires four days from now, not at the end of the requested day.
        requestCasts(id, from, from + DAY_INTERVAL, getCurrentTime() + EXPIRES_INTERVAL, tag);
    }

    private long getDayStart() {
        mDayTime.setToNow();
        // Example: a timetable_begin of 6 with offset -1 gives 06:00:00 yesterday in local time.
        mDayTime.hour = Application.GetConfigParams().timetable_begin;
        mDayTime.minute = 0;
        mDayTime.second = 0;
        // monthDay may go below 1 or past the month's end; normalize(false) rolls it into the
        // neighbouring month and returns the millis.
        mDayTime.monthDay += mDayOffset;
        return mDayTime.normalize(false);
    }

    private void updateDate() {
        final Activity activity = getActivity();
        if (activity != null && mDateText != null) {
            final StringBuilder date = new StringBuilder(
                    DateUtils.formatDateTime(activity, getDayStart(), DATE_FORMAT_FLAGS));
            if (date.length() > 0) {
                // The formatted date may start in lower case in some locales, so its first letter
                // is raised.
                date.setCharAt(0, Character.toUpperCase(date.charAt(0)));
            }
            mDateText.setText(date);
        }
    }
}
