/*
 * Shows the casts of one channel for a single day, chosen by a day offset from today. The previous
 * and next buttons move the offset, and the title resets it to today. Each change clears the list,
 * requests casts again and redraws the date header. The day starts at the configured
 * timetable_begin hour and spans 24 hours. The cache tag includes the day's Julian number, so each
 * day is cached on its own. Clicking a cast that has not ended sends a calendar bundle to the host
 * activity.
 */
package com.talnemex.tv.market.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnemex.R;
import com.talnemex.app.Application;
import com.talnemex.tv.fragments.behave.CalendarEvents;
import com.talnemex.tv.fragments.pages.CastsListAdapter;
import com.talnemex.utils.LogTv;

import java.util.ArrayList;

public class CastsForDatesFragment extends AccountCastFragment implements AdapterView.OnItemClickListener {
	private static final String TAG = "CastsForDatesFragment";

	/**
	 * Implemented by the host activity to receive a calendar event built from a clicked cast.
	 */
	public interface OnCalendarEventLitener {
		public void writeCalendarEvent(Bundle calEvent);
	}

	public static final int VIEW_KEY_FULL = 2;

	private ImageView mPrevButton;
	private ImageView mNextButton;
	/**
	 * Days relative to today: 0 is today, -1 is yesterday, 1 is tomorrow.
	 */
	private int mDayOffset;
	private TextView mDataText;
	/**
	 * Shared scratch time; each user calls setToNow first, so no value carries over between calls.
	 */
	private final Time mDayTime = new Time();
	// four days
	private static final long EXPIRES_INTERVAL = 345600000L;
	private static final int DATE_FORMAT_FLAGS =
			DateUtils.FORMAT_SHOW_DATE
					| DateUtils.FORMAT_SHOW_WEEKDAY
					| DateUtils.FORMAT_NO_YEAR;

	private OnCalendarEventLitener mCalendarListener;

	public CastsForDatesFragment() {
		mDayTime.switchTimezone(Time.getCurrentTimezone());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Ignores clicks without a listener or past the end of the list. Only casts whose end time
		// is still in the future make an event.
		if (mCalendarListener != null && mCasts != null && mCasts.size() > position) {
			if (mCasts.get(position).mEnd > System.currentTimeMillis()) {
				Bundle bndEvent = CalendarEvents.writeToBundle(new Bundle(), mCasts.get(position));
				mCalendarListener.writeCalendarEvent(bndEvent);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// If the host does not implement the interface, the listener stays null and
			// onItemClick does nothing.
			mCalendarListener = (OnCalendarEventLitener) activity;
		} catch (ClassCastException e) {
			LogTv.e(TAG, activity.toString() + " must implement OnCalendarEventLitener");
		}
	}

	@Override
	protected View inflateLayout(LayoutInflater inflater, ViewGroup container) {
		View v = inflater.inflate(R.layout.main_preview_casts_full, container, false);
		mPrevButton = (ImageView) v.findViewById(R.id.prevDay);
		mPrevButton.setOnClickListener(this);
		mNextButton = (ImageView) v.findViewById(R.id.nextDay);
		mNextButton.setOnClickListener(this);
		mDataText = (TextView) v.findViewById(R.id.title);
		// The date title is clickable and jumps back to today in onClick.
		mDataText.setOnClickListener(this);
		return v;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		mList = (ListView)v.findViewById(R.id.preview_cast_list);
		mAdapter = new CastsListAdapter(inflater) {
			@Override
			protected View inflateItem(LayoutInflater inflater, ViewGroup container) {
				return CastsForDatesFragment.this.inflateItem(inflater, container);
			}
		};
		// Shows casts already held when the view is rebuilt.
		if (mCasts.size() > 0) {
			mAdapter.setData(mCasts);
		}
		mList.setAdapter(mAdapter);
		setCurrentCastSelected();
		mList.setOnItemClickListener(this);

		return v;
	}

	@Override
	protected View inflateItem(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.cast_item_full, container, false);
	}

	@Override
	public void onClick(View view) {
		// A null view counts as id 0 and goes to the superclass handler.
		int id = view == null ? 0 : view.getId();
		if (id == R.id.prevDay) {
			mDayOffset--;
		} else if (id == R.id.nextDay) {
			mDayOffset++;
		} else if (id == R.id.title) {
			mDayOffset = 0;
		} else if (id == R.id.preview_cast_list) {
			// Item clicks are handled by onItemClick, so a click on the list itself is ignored.
			return;
		} else {
			super.onClick(view);
			return;
		}

		// Clearing first keeps the previous day's casts from showing while the new day is
		// requested.
		mCasts = new ArrayList<>();
		requestCasts(mCurrentChannelId);
		updateUi();
	}

	/**
	 * Получить дату, когда закончится хранение кеша.
	 */
	@Override
	protected long getExpires() {
		mDayTime.setToNow();
		return mDayTime.toMillis(false) + EXPIRES_INTERVAL;
	}

	@Override
	protected int getViewId() {
		return VIEW_KEY_FULL;
	}

	// one day
	@Override
	protected long getCastInterval() {
		// 24 hours, so the window runs from the start hour of the chosen day to the same hour on
		// the next day.
		return 86400000L;
	}

	@Override
	protected long getCastsStartTime() {
		return MakeTime(mDayOffset, true);
	}

	@Override
	protected String getChannelTag() {
		mDayTime.setToNow();
		// Suffix is today's Julian day plus the offset; with today at day J and offset -1 it
		// becomes J-1, so each day gets its own tag.
		return super.getChannelTag() + String.valueOf(mDayOffset + Time.getJulianDay(mDayTime.toMillis(false), mDayTime.gmtoff));
	}

	@Override
	protected void updateUi() {
		Activity context = getActivity();
		if (context != null) {
			mTime.setToNow();
			String dateString = DateUtils.formatDateTime(context,
					MakeTime(mDayOffset, true),
					DATE_FORMAT_FLAGS);

			StringBuffer bf = new StringBuffer(dateString);
			// Upper-cases the first character of the formatted date, e.g. a weekday name that the
			// locale writes in lower case.
			bf.setCharAt(0, Character.toUpperCase(bf.charAt(0)));
			mDataText.setText(bf.toString());

			super.updateUi();
		}
	}

	/**
	 * Builds today at the configured begin hour (or end hour when start is false) and adds
	 * dayOffset to monthDay. normalize carries overflow into month and year, so day 31 plus 1
	 * becomes the 1st of the next month. It returns epoch millis.
	 */
	private long MakeTime(int dayOffset, boolean start) {
		mDayTime.setToNow();
		mDayTime.hour = start
				? Application.GetConfigParams().timetable_begin
				: Application.GetConfigParams().timetable_end;
		mDayTime.minute = 0;
		mDayTime.second = 0;
		mDayTime.monthDay += dayOffset;
		return mDayTime.normalize(false);
	}
}
