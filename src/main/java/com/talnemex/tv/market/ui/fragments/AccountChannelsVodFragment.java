/*
 * Hosts the VOD list screen. On each view creation, it builds a VodHelper over the list view and
 * then calls the host's OnVod callback. The host is expected to implement both listener
 * interfaces; each cast is tried separately, so a host implementing only one still gets that
 * reference.
 */
package com.talnemex.tv.market.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.talnemex.R;
import com.talnemex.baselib.fragment.BaseFragment;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.talnemex.tv.market.ui.VodCastListView;
import com.talnemex.tv.market.ui.VodHelper;
import com.talnemex.utils.LogTv;

import java.util.ArrayList;

public class AccountChannelsVodFragment extends BaseFragment {
	/**
	 * This is recreated on every onCreateView, so it refers to the current list view.
	 */
	VodHelper m_VodHelper;

	private LinearLayout m_VodLayout = null;
    private static final String TAG = "ChannelsVodFragment";

    private SwitchActiveChLayoutListener mSwitchActiveChLayoutListener;
    private OnVodListener mVodListener;



	public static AccountChannelsVodFragment newInstance() {
		final AccountChannelsVodFragment csf = new AccountChannelsVodFragment();
		return csf;
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A failed cast leaves this listener null and only logs an error.
        try {
            mSwitchActiveChLayoutListener = (SwitchActiveChLayoutListener) activity;
        } catch (ClassCastException e) {
            LogTv.e(TAG, activity.toString()
                    + " must implement SwitchActiveChLayoutListener");
        }
        try {
            // This is checked for null before use, so a host without OnVod simply gets no
            // callback.
            mVodListener = (OnVodListener) activity;
        } catch (ClassCastException e) {
            LogTv.e(TAG, activity.toString()
                    + " must implement OnVodListener");
        }
    }

    @Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.main_channels_vod, container, false);
		m_VodLayout = (LinearLayout) view.findViewById(R.id.vod_layout);

        m_VodHelper = new VodHelper(getActivity(), (VodCastListView) view.findViewById(R.id.vod_list_view));

        // The host is notified after the helper exists over the newly inflated list view.
        if (mVodListener != null)
            mVodListener.OnVod();
		return view;
	}




    /**
     * Logs the tag it receives.
     */
    public void setCasts(String tag, ArrayList<ItemUi> casts) {
        LogTv.d(TAG, "set casts. tag - " + tag);
    }



    public interface SwitchActiveChLayoutListener {
        public void switchToChannelsList();
        public void switchToChannelsSchedule();
        public void switchToVodList();
    }

    public interface OnVodListener {
        public void OnVod();
    }
}
