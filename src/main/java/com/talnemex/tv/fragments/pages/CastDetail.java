/*
 * Shows one broadcast's details: its title, day and time range, optional description, genre and
 * production lines, and a button that hands a calendar bundle to the hosting activity. The
 * broadcast and channel travel as parcelables in the fragment arguments, are read back in
 * onCreate, and onCreateView then builds every view from them, so the fragment needs the arguments
 * that newInstance sets. The hosting activity gets the calendar request only if it implements
 * ResultListener; otherwise clicks do nothing.
 */
package com.talnemex.tv.fragments.pages;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talnemex.R;
import com.talnemex.app.Application;
import com.talnemex.tv.fragments.behave.CalendarEvents;
import com.talnemex.tv.market.items.CastDescription;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.talnemex.tv.market.ui.fragments.MarketBaseUiFragment;

public class CastDetail extends MarketBaseUiFragment {

    /**
     * Set only when the attached activity implements ResultListener, and null otherwise.
     */
    private ResultListener mResultListener;
    private CastDescription mCastDescription;
    private ItemUi mCurrentChannel;

    private static final String CAST_DESCRIPTION_ARG = "castDescr";
    private static final String CAST_CURRENT_CHANNEL_ARG = "castCurrentCh";

    /**
     * Both items go into the arguments bundle rather than fields, so the framework restores them
     * when it re-creates the fragment.
     */
    public static CastDetail newInstance(CastDescription castDescription, ItemUi currentChannel) {
        Bundle b = new Bundle();
        b.putParcelable(CAST_DESCRIPTION_ARG, castDescription);
        b.putParcelable(CAST_CURRENT_CHANNEL_ARG, currentChannel);
        CastDetail cd = new CastDetail();
        cd.setArguments(b);
        return cd;
    }

    /**
     * Implemented by the hosting activity to receive the bundle built by CalendarEvents.getBundle
     * for an upcoming broadcast.
     */
    public interface ResultListener {
        void addToCalendar(Bundle casts);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ResultListener) {
            mResultListener = (ResultListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // Arguments must exist here; a fragment created without newInstance gets null from
        // getArguments.
        mCastDescription = b.getParcelable(CAST_DESCRIPTION_ARG);
        mCurrentChannel = b.getParcelable(CAST_CURRENT_CHANNEL_ARG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.cast_detail, container, false);
        TextView castTitle = (TextView) root.findViewById(R.id.cast_detail_title);
        castTitle.setText(mCastDescription.mName);
        TextView castTime = (TextView) root.findViewById(R.id.cast_detail_time);
        // Joins the date and both clock times, as day, start, " - ", end; the end carries no date
        // of its own, so a show that crosses midnight shows only its start day.
        String timeStr = formatDay(mCastDescription.mBegin) + " " + formatTime(mCastDescription.mBegin) + " - " + formatTime(mCastDescription.mEnd);
        castTime.setText(timeStr);
        TextView castDescription = (TextView) root.findViewById(R.id.cast_detail_description);
        // Each optional field is hidden with GONE rather than left blank, so it takes no space in
        // the layout.
        if (TextUtils.isEmpty(mCastDescription.getDescription())) {
            castDescription.setVisibility(View.GONE);
        } else {
            castDescription.setText(mCastDescription.getDescription());
        }
        TextView castGenre = (TextView) root.findViewById(R.id.cast_detail_genre);
        if (TextUtils.isEmpty(mCastDescription.getGenre())) {
            castGenre.setVisibility(View.GONE);
        } else {
            Spannable genreString = highlightTitle(
                    Application.getAppResources().getString(R.string.genre),
                    mCastDescription.getGenre()
            );
            castGenre.setText(genreString);
        }
        TextView castProduction = (TextView) root.findViewById(R.id.cast_detail_production);
        if (TextUtils.isEmpty(mCastDescription.getProduction())) {
            castProduction.setVisibility(View.GONE);
        } else {
            Spannable productionString = highlightTitle(Application.getAppResources().getString(R.string.production), mCastDescription.getProduction());
            castProduction.setText(productionString);
        }

        Button addEvent = (Button) root.findViewById(R.id.button_add_calendar_event);

        // Current instant in epoch milliseconds; the UTC zone does not change that instant, so it
        // compares directly with mBegin.
        final Time timeNow = new Time("UTC");
        timeNow.setToNow();
        long now = timeNow.toMillis(false);

        // A broadcast that has already begun gets no calendar button; a start time equal to now
        // still counts as upcoming.
        if (now > mCastDescription.mBegin) {
            addEvent.setVisibility(View.GONE);
        } else {
            addEvent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener, the click is ignored.
                    if (mResultListener != null) {
                        mResultListener.addToCalendar(CalendarEvents.getBundle(mCastDescription, mCurrentChannel));
                    }
                }
            });
        }
        return root;
    }

    /**
     * Clock time only, with no date or year, in the device's 12- or 24-hour style.
     */
    private String formatTime(long time) {
        return DateUtils.formatDateTime(getActivity(), time, DateUtils.FORMAT_NO_MIDNIGHT | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Date only, without the year.
     */
    private String formatDay(long time) {
        return DateUtils.formatDateTime(getActivity(), time, DateUtils.FORMAT_NO_MIDNIGHT | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
    }

    /**
     * Joins label and value with one space and greys only the label; for example, name "Genre" and
     * description "Drama" give "Genre Drama" with characters 0 to 4 grey.
     */
    private Spannable highlightTitle(String name, String description) {
        Spannable r = new SpannableString(name + " " + description);
        r.setSpan(new ForegroundColorSpan(getActivity().getResources().getColor(R.color.grey)), 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return r;
    }
}
