/*
 * Binds a VOD block showing the formatted time and the duration string as given. The block is
 * bound only when the time is positive.
 */
package com.talnemex.tv.market.ui.viewbinders;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talnemex.R;
import com.talnemex.app.Application;

public class VodTimeDurationBinder extends BaseBinder {

	private final long mTime;
	private final String mDuration;

	public VodTimeDurationBinder(final int parentLayoutId, final long time,
			final String duration) {
		super(parentLayoutId, R.layout.vod_duration_time_block);
		mTime = time;
		mDuration = duration;
	}

	@Override
	public void bindView(final View parent, final LayoutInflater inflater) {
		// A time of zero or below binds no block, so no unformatted placeholder time is shown.
		if (mTime > 0) {
			super.bindView(parent, inflater);
		}
	}

	@Override
	public void bindData(final View v, final LayoutInflater inflater) {
		final TextView time = (TextView) v
				.findViewById(R.id.vod_detail_time);
		time.setText(Application.getInstance().formatDateTimeForVod(mTime));
		final TextView content = (TextView) v
				.findViewById(R.id.vod_detail_duration);
		content.setText(mDuration);
	}

}
