/*
 * Hosts the channel schedule screen. On each view creation, it builds a ScheduleHelper over the
 * ruler and cast list views and then calls the host's OnSchedule callback, if the host implements
 * the interface.
 */
package com.talnemex.tv.market.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.R;
import com.talnemex.baselib.fragment.BaseFragment;
import com.talnemex.tv.market.items.Cast;
import com.talnemex.tv.market.ui.ScheduleCastListView;
import com.talnemex.tv.market.ui.ScheduleHelper;
import com.talnemex.tv.market.ui.ScheduleRulerView;
import com.talnemex.utils.LogTv;

import java.util.ArrayList;

public class AccountChannelsScheduleFragment extends BaseFragment {
	/**
	 * This is rebuilt on every onCreateView, so it always refers to the current views.
	 */
	ScheduleHelper m_ScheduleHelper;
    private static final String TAG = "ChannelsScheduleFragment";

    private OnScheduleListener mScheduleListener;


	public static AccountChannelsScheduleFragment newInstance() {
		final AccountChannelsScheduleFragment csf = new AccountChannelsScheduleFragment();
		return csf;
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // If the cast fails, the listener stays null and the callback in onCreateView is
            // skipped.
            mScheduleListener = (OnScheduleListener) activity;
        } catch (ClassCastException e) {
            LogTv.e(TAG, activity.toString()
                    + " must implement OnScheduleListener");
        }
    }

    @Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.main_channels_schedule, container, false);
        m_ScheduleHelper = new ScheduleHelper(getActivity(), (ScheduleRulerView) view.findViewById(R.id.ruler), (ScheduleCastListView) view.findViewById(R.id.schedule_list_view));
        // The host is notified only after the helper has been created over the new views.
        if (mScheduleListener != null)
            mScheduleListener.OnSchedule();
		return view;
	}



    /**
     * Logs the tag it receives.
     */
    public void setCasts(String tag, ArrayList<Cast> casts) {
        LogTv.d(TAG, "set casts. tag - " + tag);
    }

    public interface OnScheduleListener {
        public void OnSchedule();
    }
}
