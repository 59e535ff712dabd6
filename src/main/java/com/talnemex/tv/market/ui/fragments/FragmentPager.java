/*
 * Shows market tabs in a ViewPager with a sliding tab strip. The tab headers and each tab's items
 * come from the arguments, and onCreate builds one MarketPageGrid per tab. The selected tab is
 * stored in the host activity's Intent under "selTab" plus the pager href, so a pager recreated
 * for the same href reopens on that tab. Saving happens in onStop, and also when a local broadcast
 * with IF_SAVE_STATE arrives while the fragment is resumed.
 */
package com.talnemex.tv.market.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.R;
import com.talnemex.baselib.fragment.BaseFragmentStatePagerAdapter;
import com.talnemex.tv.market.items.MarketTab;
import com.talnemex.tv.market.items.interfaces.ItemUi;
import com.talnemex.utils.LogTv;
import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;

public class FragmentPager extends MarketBaseUiFragment {
    private static final String TAG = "Pager2";

    private static final String KEY_TABS = "tabs";
    private static final String KEY_SELECTED = "selTab";
    private static final String KEY_URL = "url";

    /**
     * Action other components broadcast locally to make resumed pagers save their current tab.
     */
    public static final String IF_SAVE_STATE = "com.talnemex.tv.intent_save_state";
    private static final IntentFilter IF_ACTION_SAVE_STATE = new IntentFilter(IF_SAVE_STATE);

    private ViewPager mPager;
    private MyFragmentPagerAdapter mAdapter;
    private String mPagerHref;
    private ArrayList<MarketTab> mHeaders;
    /**
     * Parallel to mHeaders: entry i is the page for tab i, filled in onCreate.
     */
    private final List<Fragment> mPages = new ArrayList<Fragment>();
    private int mStartPage;

    public static FragmentPager newInstance(Bundle data) {
        FragmentPager fragment = new FragmentPager();
        fragment.setArguments(data);
        return fragment;
    }

    public FragmentPager() {
        LogTv.d(TAG, "constructor");
        // The fragment is not attached yet, so this only records the receiver; the base class
        // registers it in onResume.
        registerLocalReciever(IF_ACTION_SAVE_STATE, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saveState();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogTv.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null) {
            mHeaders = args.getParcelableArrayList(KEY_TABS);
            mStartPage = args.getInt(KEY_SELECTED, 0);
            mPagerHref = args.getString(KEY_URL);

            // With no tabs in the arguments the pager shows no pages instead of failing on null.
            if(mHeaders == null)
                mHeaders = new ArrayList<MarketTab>();

            for(MarketTab tab : mHeaders) {
                // Each tab's items are stored in the arguments under that tab's key.
                ArrayList<ItemUi> items = args.getParcelableArrayList(tab.getKey());
                mPages.add(MarketPageGrid.newInstance(items, tab.getKey()));
            }
        }
        else {
            mHeaders = new ArrayList<MarketTab>();
        }

        Intent it = getActivity().getIntent();
        // A tab saved in the activity Intent takes priority over the one in the arguments. The key
        // includes the href, so pagers for different hrefs do not overwrite each other's choice.
        mStartPage = it.getIntExtra(KEY_SELECTED + mPagerHref, mStartPage);
        LogTv.d(TAG, "restore current item - " + mStartPage);
    }

	@Override
	public void onStop() {
        LogTv.d(TAG, "onStop");
		saveState();

		super.onStop();
	}

    private void saveState() {
        // Before onCreateView there is no pager and nothing to save.
        if (mPager == null) return;

        int curItem = mPager.getCurrentItem();
        LogTv.d(TAG, "save current item - ", curItem, " pagerHref - ", mPagerHref);

        Intent it = getActivity().getIntent();
        saveSelectedTab(it, mPagerHref, curItem);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        LogTv.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.market_main_viewpager, container, false);

        ViewPager pager = (ViewPager) view.findViewById(R.id.market_main_viewpager_pager);
        mAdapter = new MyFragmentPagerAdapter(getFragmentManager());

        PagerSlidingTabStrip pagerTab = (PagerSlidingTabStrip) view.findViewById(R.id.market_main_viewpager_indicator);

        // Bind the tabs to the ViewPager
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        pager.setAdapter(mAdapter);
        pagerTab.setViewPager(pager);

        int size = mAdapter.getCount();
        // An out-of-range saved index falls back to the first tab; for example a stored 5 with 3
        // tabs becomes 0.
        if (mStartPage < 0 || mStartPage >= size) mStartPage = 0;
        pager.setCurrentItem(mStartPage);

        mPager = pager;

        pagerTab.invalidate();

        return view;
    }

    /**
     * Static so that other code can preset the tab for a pager href in an Intent before the pager
     * is created.
     */
    public static final void saveSelectedTab(Intent it, String pagerHref, int pos) {
        it.putExtra(KEY_SELECTED + pagerHref, pos);
    }

    private final class MyFragmentPagerAdapter extends BaseFragmentStatePagerAdapter {

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mHeaders.get(position).mName;
        }

        @Override
        public int getCount() {
            return mHeaders.size();
        }

        @Override
        public Fragment getItemCompat(int position) {
            LogTv.d(TAG, "get item N=" + position);

            Fragment f = mPages.get(position);
            // A null slot is replaced by a loading placeholder.
            if(f == null) f = LoadingFragment.newInstance();

            return f;
        }
    }

    @Override
    public void onDetach() {
        dispatchOnDetach(mAdapter);
        super.onDetach();
    }
}
