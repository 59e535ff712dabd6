/*
 * Adds advert handling to the full-screen loading screen: it reads the advertisement from the
 * arguments, counts its shows and the time since its last show in a persisted cache, and loads its
 * image through a LoaderManager loader. The display time starts as the advert's maximum prepare
 * time and switches to its minimum display time once a subclass reports the banner loaded through
 * onBannerLoaded, which also sends show beacons at most once. Clicks run the advert action and
 * report it to analytics.
 */
package com.talnemex.tv.market.ui.fragments.ads;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnemex.R;
import com.talnemex.app.Analytics;
import com.talnemex.baselib.parcelables.AdAction;
import com.talnemex.tv.market.items.AdRules;
import com.talnemex.tv.market.items.Advertisement;
import com.talnemex.utils.BundlesCache;
import com.talnemex.utils.ImageBuffer;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.StreamLoader;

public abstract class FullScreenLoadingBannerBase extends FullScreenLoadingNoBanner implements LoaderManager.LoaderCallbacks<ImageBuffer> {

    public static final String ADVERTISEMENT = "advert";
    public static final String FILE_NAME_LAST_SHOW_TIME = "adLastShowTime";
    public static final String FILE_NAME_NUMBER_OF_SHOWS = "adNumberOfShows";

    protected Advertisement mAdvert;

    /**
     * Guards onBannerLoaded so beacons go out at most once per fragment instance.
     */
    private boolean mShowBeaconsSended = false;

    private String mUrl;

    @Override
    public void onClick(final View v) {
        // The advert action is sent before the inherited click handling runs.
        sendAction();
        super.onClick(v);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogTv.d(this, "on create: ");

        Bundle _args = getArguments();
        if (_args != null) {
            // An advert already set is kept; only a missing one is read from the arguments.
            if (mAdvert == null) {
                mAdvert = (Advertisement) _args.getParcelable(ADVERTISEMENT);
            }
            if (mAdvert != null) {
                BundlesCache _dataCache = new BundlesCache();
                Bundle lastShowTimeBundle = _dataCache.get(FILE_NAME_LAST_SHOW_TIME);
                Bundle numberOfShowsBundle = _dataCache.get(FILE_NAME_NUMBER_OF_SHOWS);

                String _id = mAdvert.mId;

                // With no recorded show the stored time defaults to 0, so the value becomes
                // seconds since the epoch.
                long _lastShowInSeconds = (System.currentTimeMillis() - lastShowTimeBundle.getLong(_id, 0))
                        / 1000;

                lastShowTimeBundle.putLong(_id, System.currentTimeMillis());

                int _numberOfShows = numberOfShowsBundle.getInt(_id, 0) + 1;

                numberOfShowsBundle.putInt(_id, _numberOfShows);

                // Until the banner loads, the minimum display time is the advert's maximum prepare
                // time; onBannerLoaded replaces it.
                setMinDisplayTime(mAdvert.getMaxPrepareTime());

                LogTv.d(this, "Save ads id: ", _id, " numberOfShows: ", Integer.valueOf(_numberOfShows),
                        " time from last show(sec) - ", Long.valueOf(_lastShowInSeconds));

                // Both bundles are written back so the count and time carry over to the next show
                // of this id.
                _dataCache.put(FILE_NAME_LAST_SHOW_TIME, lastShowTimeBundle);
                _dataCache.put(FILE_NAME_NUMBER_OF_SHOWS, numberOfShowsBundle);

                if (mUrlLog != null && !TextUtils.isEmpty(mAdvert.mUrl)) {
                    mUrlLog += "Src:\r\n" + mAdvert.mUrl;
                }
            }
        }

        // The loader starts here only when setUrl ran before this onCreate; otherwise setUrl
        // starts it later.
        if (!TextUtils.isEmpty(mUrl)) {
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public Loader<ImageBuffer> onCreateLoader(int id, Bundle args) {
        // The stream URL comes from mAdvert, not mUrl; without an advert no loader is created.
        return mAdvert == null ? null : new StreamLoader(getActivity(), mAdvert.mUrl, true);
    }

    public void setUrl(String url) {
        mUrl = url;
        if (getActivity() != null) {
            // Loader id 0 is shared with onCreate; initLoader reuses an existing loader with that
            // id instead of starting another.
            getLoaderManager().initLoader(0, null, this);
        }
    }

    public void onBannerLoaded() {
        setMinDisplayTime(mAdvert.getMinDisplayTime());
        resetTimer();

        // A hide requested while the image was still loading is carried out now.
        if (mIsHideRequested) {
            requestHide();
        }
        if (!mShowBeaconsSended) {
            mShowBeaconsSended = true;
            sendBeacons(mAdvert.mBeacons);
        }
    }

    @Override
    public void onLoadFinished(final Loader<ImageBuffer> loader, final ImageBuffer imageBuffer) {
    }

    @Override
    public void onLoaderReset(final Loader<ImageBuffer> loader) {
    }

    @Override
    public void onResume() {
        super.onResume();
        setState(1, null);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The debug overlay is added only when logging is enabled; the view must be a ViewGroup
        // for the cast.
        if (LogTv.isLogEnabled()) {
            addDebugInfo((ViewGroup) view, mAdvert, getLayoutInflater(null));
        }
    }

    protected void addDebugInfo(ViewGroup root, Advertisement adv, LayoutInflater inflater) {
        if (adv != null) {
            View group = inflater.inflate(R.layout.advert_debug_info, root, false);
            AdRules rules = adv.mAdRules;
            // Missing rules are replaced by a default AdRules so the overlay still prints values.
            if (rules == null) {
                rules = new AdRules();
            }
            TextView id = (TextView) group.findViewById(R.id.textView1);
            id.setText("ad id              : " + adv.mId);
            TextView minDisplayPeriod = (TextView) group.findViewById(R.id.textView2);
            minDisplayPeriod.setText("min display period : " + rules.mMinDisplayPeriod);
            TextView minDisplayTime = (TextView) group.findViewById(R.id.textView3);
            minDisplayTime.setText("min display time   : " + rules.mMinDisplayTime);
            TextView type = (TextView) group.findViewById(R.id.textView4);
            type.setText("content url        : " + adv.mUrl);

            TextView validEnd = (TextView) group.findViewById(R.id.textView5);
            validEnd.setText("valid end          : " + rules.mValidEnd);

            root.addView(group);
        }
    }

    /**
     * Reports the click to analytics with a null id when there is no advert.
     */
    protected void sendAction() {
        final String id;
        if (mAdvert != null) {
            final AdAction action = mAdvert.getAction();
            handleAction(action);
            id = mAdvert.mId;
        } else {
            id = null;
        }
        Analytics.sendAction("Player", "Click banner", id, 0L);
    }
}
