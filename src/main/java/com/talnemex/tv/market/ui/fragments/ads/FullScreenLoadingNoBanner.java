package com.talnemex.tv.market.ui.fragments.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.talnemex.R;
import com.talnemex.app.Analytics;
import com.talnemex.app.Application;
import com.talnemex.app.ApplicationInit;
import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.baselib.app.BaseSupportPlayerActivity;
import com.talnemex.baselib.app.IBaseActivity;
import com.talnemex.baselib.fragment.BaseBehaveFragment;
import com.talnemex.baselib.parcelables.Action;
import com.talnemex.baselib.parcelables.AdAction;
import com.talnemex.tv.fragments.TvSystemUiVisibilityController;
import com.talnemex.tv.market.items.Advertisement;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.OnOptionsItemsHandler;
import com.talnemex.utils.Util;
import com.talnemex.widgets.HUDDebug;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class FullScreenLoadingNoBanner extends BaseBehaveFragment implements View.OnClickListener, OnOptionsItemsHandler {
    private static final String TAG = "AdvertisementsBase";

    /**
     * Constant fo fragment tag to find it in FragmentManager
     */
    public static final String FR_TAG_LOADING = "frLoading";

    /**
     * Key to put channel Id to bundle, which sent on newInstance
     */
    public final static String CHANNEL_ID = "chId";
    /**
     * Key to put channel category id to bundle, which sent on newInstance
     */
    public final static String CHANNEL_CATEGIRY_ID = "chCatId";

    /**
     * Bundle key to analytics tag
     */
    public final static String ANALYTICS_TAG = "aTag";

    public final static String CHANNEL_NAME = "chName";

    public final static String CHANNEL_LOGO_URL = "chLogo";

    public final static String CHANNEL_BITRATE = "chBitr";

    /**
     * Bundle key to video advertisement
     */
    public static final String ADVERTISEMENT_VIDEO = "adVideo";

    public static final String VIDEO_HREF = "VideoHref";

    protected OnAdvertChangeListener mAdListener;

    /**
     * Intent id for actions
     */
    private static final String INTENT_FILTER_ACTION = ".handle_action";

    /**
     * Key for actions list in intent
     */
    private static final String KEY_ACTIONS = "actions";

    /**
     * Constants for states of advertisements,
     * communicating to parent activity
     */
    public final static int AD_STATE_HIDE = 0;

    public final static int AD_STATE_SHOW = 1;

    public final static int AD_STATE_SHOW_VIDEO = 2;

    public final static int AD_STATE_SKIP = 3;

    public final static int AD_STATE_CLOSE = 4;

    /**
     * Max progress value for progress bar
     */
    public final static int PROGRESS_MAX = 90;

    /**
     * Skip btn
     */
    protected Button mSkip;

    /**
     * Save current state of loading screen ad show/hide
     */
    private int mState;

    /**
     * To display progress on top of any content (banner and fullscreen videos)
     */
    private ProgressBar mProgress;

    protected LayoutInflater mInflater;

    /**
     * Container the fragment view is placed in
     */
    protected ViewGroup mViewGroup;

    private Advertisement mVideoAdvert;

    protected boolean mIsHideRequested;

    /**
     * Channel name, caption to set as title, if possible
     */
    private String mChName;

    /**
     * Channel asset id
     */
    private String mChId;

    /**
     * Channel bitrate
     */
    private String mChBitrate;

    /**
     * Channel logo url
     */
    private String mLogoUrl;

    /**
     * String format of bitrate
     */
    private String mBitrateFormat;

    /**
     * Whether jumping is prevented for this fraginst
     */
    private boolean mWasJumpingPrevented;

    private String mCatId;

    /**
     * Time when fragment displayed. Set in resetTimer(),
     * called from onStart() and onResume().
     */
    protected long mLastDisplayTime = System.currentTimeMillis();

    /**
     * Set this value in ms with setMinDisplayTime() before display this fragment
     * to disable hiding fragment before this time
     */
    protected int mMinDisplayTime = 0;

    /**
     * URL temp storing and logging with system dialog displaying
     */
    protected String mUrlLog;

    private TvSystemUiVisibilityController.OnTvSystemUiVisibilityChangeListener mSystemUiListener;

    /**
     * Needed to ensure that beacons and actions sent only once,
     * clicking multiple times on same ad should not invoke
     * this behavior
     */
    private boolean mActionHandled = false;

    /**
     * Runnable which calls hide().
     * Needed to delay hiding, if needed
     */
    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * For runing mHide operation on UI thread
     */
    private final Handler mHandler = new Handler();

    /**
     * Constructor with parameters
     *
     * @return instance of fragment with parameters set
     */
    public final static FullScreenLoadingNoBanner newInstanceNoBanner(String cName, String cLogoUrl, String cBitr, String cId) {
        // The capacity is a hint only: four entries are stored.
        Bundle bundle = new Bundle(3);
        bundle.putString(CHANNEL_NAME, cName);
        bundle.putString(CHANNEL_LOGO_URL, cLogoUrl);
        bundle.putString(CHANNEL_BITRATE, cBitr);
        bundle.putString(CHANNEL_ID, cId);

        FullScreenLoadingNoBanner fr = new FullScreenLoadingNoBanner();
        fr.setArguments(bundle);
        return fr;
    }

    /**
     * Constructor with parameters
     *
     * @return instance of fragment with parameters set
     */
    public static final FullScreenLoadingNoBanner newInstance(Bundle args) {
        FullScreenLoadingNoBanner fr = new FullScreenLoadingNoBanner();
        fr.setArguments(args);
        return fr;
    }

    /**
     * Public method to set loading progress from outside
     *
     * @param progress
     */
    public void setProgress(int progress) {
        if (mProgress != null) {
            mProgress.setVisibility(View.VISIBLE);
            mProgress.setProgress(progress);
        }
    }

    /**
     * Set min time for display fragment
     *
     * @param period
     */
    public void setMinDisplayTime(int period) {
        mMinDisplayTime = period;

    }

    public void resetTimer() {
        mLastDisplayTime = System.currentTimeMillis();

    }

    public long getTimeLeft() {
        // A negative result means the minimum display time has already elapsed.
        return mLastDisplayTime + mMinDisplayTime - System.currentTimeMillis();
    }

    /**
     * Allows to compute time elapsed since display
     *
     * @return time passed since display
     */
    public long getTimeElapsed() {
        return System.currentTimeMillis() - mLastDisplayTime;
    }

    public String getChannelId() {
        return mChId;
    }

    public String getCategoryId() {
        return mCatId;
    }

    /**
     * Fragment lifecycle
     */

    @Override
    public void onCreateOptionsMenu(Menu menu) {
        menu.clear();
        MenuInflater mi = getActivity().getMenuInflater();
        mi.inflate(R.menu.player_ads_mode, menu);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LogTv.d(this, "onAttach");
        // The bitrate format is read here because onCreate() needs it before any view exists.
        mBitrateFormat = activity.getString(R.string.bitrate_format);


        // Every attach starts in the hidden state.
        mState = AD_STATE_HIDE;
        mAdListener = null;
        try {
            // Both listener casts are optional. A host that implements neither simply gets no
            // callbacks.
            mAdListener = (OnAdvertChangeListener) activity;
        } catch (ClassCastException e) {
            LogTv.d(TAG, activity.toString()
                    + " should implement OnAdvertChangeListener");
        }

        try {
            mSystemUiListener = (TvSystemUiVisibilityController.OnTvSystemUiVisibilityChangeListener) activity;
        } catch (ClassCastException e) {
            LogTv.d(TAG, activity.toString()
                    + " should implement OnTvSystemUiVisibilityChangeListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUrlLog = null;
        mActionHandled = false;
        Bundle bundle = getArguments();
        if (bundle != null) {
            mChName = bundle.getString(CHANNEL_NAME);
            setTitle(mChName);
            mChId = bundle.getString(CHANNEL_ID);

            //check channel category id
            mCatId = bundle.getString(CHANNEL_CATEGIRY_ID);
            // With no category id given, the channel id is used as the category for beacon
            // statistics.
            if (TextUtils.isEmpty(mCatId)) {
                mCatId = mChId;
            }
            String temp = bundle.getString(CHANNEL_BITRATE);
            // Only a non-empty bitrate is formatted. A null or empty value is kept as it is.
            if (!TextUtils.isEmpty(temp)) {
                mChBitrate = String.format(mBitrateFormat, temp);
            } else {
                mChBitrate = temp;
            }

            mLogoUrl = bundle.getString(CHANNEL_LOGO_URL);

            mVideoAdvert = bundle.getParcelable(ADVERTISEMENT_VIDEO);
            // for debugging
            if (Application.getInstance().isAdvDubugEnabled()) {
                // A non-null log turns on debug collection. Clicks append to it and copy targets
                // to the clipboard.
                mUrlLog = "";
            }
        }

    }

    @Override
    public void onResume() {
        LogTv.d(TAG, "on Resume");
        super.onResume();
        // The timer is reset in both onStart() and onResume(), so display time counts from the
        // latest return to the foreground.
        resetTimer();
        BaseSupportActivity ba = (BaseSupportActivity) getActivity();
        if (mSystemUiListener != null) {
            mSystemUiListener.onTvSystemUiVisibilityChange(0);
        }

        // The host must be a BaseSupportActivity, or this cast throws.
        ba.setRefreshActionItemState(true);
        ba.setOnOptionsItemsHandler(this).supportInvalidateOptionsMenu();

    }

    @Override
    public void onPause() {
        LogTv.d(TAG, "on Pause");
        BaseSupportActivity ba = (BaseSupportActivity) getActivity();
        ba.setRefreshActionItemState(false);
        // Unregisters the options handler before super.onPause(), the reverse of onResume().
        ba.setOnOptionsItemsHandler(null).supportInvalidateOptionsMenu();
        super.onPause();
    }

    @Override
    public void onStop() {
        LogTv.d(TAG, "vvv onStop");
        // Makes the container invisible while stopped. onStart() makes it visible again only when
        // this flag was set.
        preventJumping(true);
        mWasJumpingPrevented = true;


        // Analytics runs after super.onStop(), using the time measured since the last
        // resetTimer().
        super.onStop();
        String tag = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            tag = bundle.getString(ANALYTICS_TAG);
        }
        if (!TextUtils.isEmpty(tag)) {
            this.sendAnalytics(tag);
        }
        if (mSystemUiListener != null) {
            // Passes 4 to the listener on stop, in place of the 0 sent on resume.
            mSystemUiListener.onTvSystemUiVisibilityChange(4);
        }
        View v = getView();
        if (v != null) {
            // The current view size is stored as the default ad size for later loads.
            Application.getInstance().setAdvSize(v.getWidth(), v.getHeight()); // store as default size
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        resetTimer();
        if (mWasJumpingPrevented) {
            preventJumping(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mInflater = inflater;
        mViewGroup = container;
        View v;
        v = inflateLayout(inflater, container, savedInstanceState);
        // to disable click through
        v.setOnClickListener(this);
        ImageView iv = (ImageView) v.findViewById(R.id.logo);

        if (!TextUtils.isEmpty(mLogoUrl) && iv != null) {
            Picasso p = Picasso.with(getActivity());
            p.load(mLogoUrl).noFade().into(iv);
        }
        mProgress = (ProgressBar) v.findViewById(R.id.progress);
        if (mProgress != null) {
            // Progress values passed to setProgress() use a 0 to 90 scale.
            mProgress.setMax(PROGRESS_MAX);
        }
        mSkip = (Button) v.findViewById(R.id.skip_btn);
        if (mSkip != null) {
            // INVISIBLE rather than GONE keeps the skip button's layout space.
            mSkip.setVisibility(View.INVISIBLE);
        }


        return v;
    }

    /**
     * Subclasses may override this to supply another layout. It must return a non-null view.
     */
    protected View inflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fullscreen_loading_nobanner, container, false);
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Local methods
     */

    protected void sendBeacons(List<String> beacons) {
        if (beacons != null) {
            for (String beacon : beacons) {
                sendEventWithStatistic(beacon);
            }
        }
    }

    /**
     * Pass the beacon url to add statistics in url
     *
     * @param beacon beacon url
     */
    public void sendEventWithStatistic(String beacon) {
        // Adds category, channel and elapsed time to the beacon URL before sending it without
        // waiting for a result.
        String send = Advertisement.addStatistic(beacon, getCategoryId(), getChannelId(), getTimeElapsed());
        sendUrlWithoutRes(send, 0);
        HUDDebug.log(1, "Send beacon " + Util.cutString(send, 100));
    }

    /**
     * Handle the action received from the ad
     *
     * @param act
     */
    protected void handleAction(AdAction act) {
        // need to be sure that only one handling
        if ((act != null) && !mActionHandled) {
            LogTv.d(TAG, "handle actions");
            try {
                if (mUrlLog != null) {
                    CopyToClipboard(act.mTarget);
                    mUrlLog += "\n\rClick:\r\n" + act.mType + ": " + act.mTarget;
                }
                // In ad debug mode the first click only shows the collected log, and no beacon or
                // action is sent for it.
                if (showDebugInfo()) {
                    return;
                }

                sendBeacons(act.mBeacons);
                // add statistic to action target
                String target = Advertisement.addStatistic(act.mTarget, getCategoryId(), getChannelId(),
                        getTimeElapsed());
                if (TextUtils.isEmpty(target)) {
                    return;
                }
                BaseSupportPlayerActivity ba = null;
                // activity may be null
                try {
                    ba = (BaseSupportPlayerActivity) getActivity();
                    if (ba != null) {
                        // Closing the ad is reported to the listener before the action is
                        // dispatched.
                        setState(AD_STATE_CLOSE, null);
                    }
                } catch (Throwable t) {
                }
                HUDDebug.log(1, Color.BLUE, "Action " + act.mType + " target " + target);
                Intent i;
                switch (act.mType) {
                    case 0:
                        i = act.getIntent(target);
                        if (i != null && mLocalBroadcast != null) {
                            mLocalBroadcast.sendBroadcast(i);
                        }
                        break;
                    case 3:
                    case 4:
                        // check if required action in hash
                        Bundle b = ApplicationInit.getAccount();
                        String pageUrl = null;
                        String replacement = null;
                        if (b != null) {
                            Bundle cHash = b.getBundle("chHash");
                            if (cHash != null) {
                                if (act.mType == 3) {
                                    // A target present in the channel hash is handled as an in-app
                                    // action broadcast. Otherwise it falls back to opening the
                                    // channel page.
                                    int index = cHash.getInt(target, -1);
                                    if (index != -1) {
                                        // convert AdAction to Action
                                        Action aa = Action.convertAction(act);
                                        if (aa != null) {
                                            ArrayList<Action> al = new ArrayList<Action>(1);
                                            al.add(aa);
                                            i = new Intent(INTENT_FILTER_ACTION);
                                            i.putParcelableArrayListExtra(KEY_ACTIONS, al);
                                            if (mLocalBroadcast != null) {
                                                mLocalBroadcast.sendBroadcast(i);
                                            }
                                        }
                                        // Leaves the switch after the action broadcast, so no page
                                        // URL is built for a target that was found.
                                        break;
                                    }
                                    pageUrl = b.getString("channel_path");
                                    if (TextUtils.isEmpty(pageUrl)) {
                                        break;
                                    }
                                    replacement = "$" + "CHANNEL_ID";
                                } else {
                                    pageUrl = b.getString("push_resource");
                                    if (TextUtils.isEmpty(pageUrl)) {
                                        break;
                                    }
                                    replacement = "$" + "ID";
                                }
                                // Puts the target in place of the "$CHANNEL_ID" or "$ID"
                                // placeholder in the page path taken from the account bundle.
                                pageUrl = TextUtils.replace(pageUrl, new String[] {replacement}, new String[] {target})
                                        .toString();
                                if (!TextUtils.isEmpty(pageUrl)) {
                                    i = new Intent(".page_send_url");
                                    Bundle reqExtras = new Bundle(1);
                                    reqExtras.putBoolean("forceLaunch", true);
                                    i.putExtra("url", pageUrl);
                                    i.putExtra("reqExtras", reqExtras);
                                    if (mLocalBroadcast != null) {
                                        mLocalBroadcast.sendBroadcast(i);
                                    }
                                }
                            }
                        }
                        break;
                    case 1:
                        sendUrlWithoutRes(target, 0);
                }

            } catch (Exception e) {
                LogTv.d(TAG, "cannot handleAction");
            }
            // This is set even when an exception was caught or the type matched no case, so a
            // single click consumes the ad's action. The early returns above skip it, so those
            // clicks can still be handled later.
            mActionHandled = true;

        }

    }

    /**
     * Shows collected debug log, if debugging of advertisements is enabled
     *
     * @return true if debug info was shown
     */
    protected boolean showDebugInfo() {
        if (mUrlLog != null) {
            // A very large minimum display time pushes the queued hide far out, so the debug log
            // stays on screen while the message is read.
            setMinDisplayTime(9999999);
            requestHide();
            BaseSupportActivity ba = (BaseSupportActivity) getActivity();
            ba.showMessage(mUrlLog, true);
            // Clearing the log means the message is shown once, and later clicks skip the debug
            // path and run the action.
            mUrlLog = null;
            return true;
        }

        return false;
    }

    /**
     * Set requested hide, so hiding will be delayed until min display time
     * has passed
     *
     * @return time in ms, after which hiding will actually happen
     */
    public long requestHide() {
        mIsHideRequested = true;
        long period;
        // Drops any hide already queued, so repeated requests never stack and only the latest
        // delay applies.
        mHandler.removeCallbacks(mHide);
        // Remaining display time: shown at 10000 with a minimum of 3000 and asked at 11000 gives
        // 2000 ms of delay. A zero or negative result means the minimum has already passed.
        period = mLastDisplayTime + mMinDisplayTime - System.currentTimeMillis();
        LogTv.d(TAG, "request hide. period: " + period);
        // min display time already passed, hide right away
        if (period <= 0) {
            mHandler.post(mHide);
        } else {
            mHandler.postDelayed(mHide, period);
        }
        // Callers get 0 rather than a negative value once the minimum time has passed.
        return period > 0 ? period : 0;
    }

    public void prepareToHide() {
        Util.setFitsSystemWindows(mViewGroup, false);
        // Cleared so preventJumping() stops touching this container after the hide.
        mViewGroup = null;

    }

    /**
     * Set fragment state. Also, if there is an advertisement listener passed,
     * then send callback to it.
     *
     * @param state
     * @param args
     */
    protected void setState(int state, Bundle args) {
        mState = state;
        if (mAdListener != null) {
            mAdListener.onAdvertStateChanged(mState, args);
        }
    }

    /**
     * Hide fragment
     */
    protected void hide() {
        LogTv.d(TAG, "hiding");
        try {
            FragmentActivity fa = getActivity();
            // check if activity is still running (not stopped)
            if (fa != null && ((IBaseActivity) fa).isActivityStopped() == false) {
                prepareToHide();
                // pass video advertisement to player, if there is one
                if (mVideoAdvert != null && (mVideoAdvert.mType != 3 || mVideoAdvert.mInLine != null)) {
                    setState(AD_STATE_SHOW_VIDEO, getArguments());
                } else {
                    setState(AD_STATE_HIDE, null);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            // put state of hiding in case of any error
            setState(AD_STATE_HIDE, null);
        }
    }

    /**
     * Hides or shows the container of the fragment
     *
     * @param prevent Pass false to release jumping
     */
    protected void preventJumping(boolean prevent) {
        int visibility = prevent ? View.INVISIBLE : View.VISIBLE;
        if (mViewGroup != null) {
            mViewGroup.setVisibility(visibility);
        }

    }

    /*
     * Sets activity title
     */
    private void setTitle(String txt) {
        Activity act = getActivity();
        if (act != null) {
            act.setTitle(txt);
        }
    }

    protected void sendAnalytics(String tag) {
        // Sends 0 when no display time has been recorded.
        long value = mLastDisplayTime <= 0 ? 0 : System.currentTimeMillis() - mLastDisplayTime;
        Analytics.sendAction("Player", "Show banner", tag, value);

    }

    /**
     * Interface implemented by parent activity to communicate
     * state change of advertisement
     */
    public interface OnAdvertChangeListener {
        void onAdvertStateChanged(int state, Bundle adArgs);
    }

    @SuppressLint("ServiceCast")
    public void CopyToClipboard(String s) {
        try {
            // Clipboard API 11 introduced the content ClipboardManager, so older releases use the
            // text version.
            if (android.os.Build.VERSION.SDK_INT < 11) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(s);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText(TAG,
                        s);
                clipboard.setPrimaryClip(clip);
            }
        } catch (Exception e) {
            LogTv.e(TAG, e);
        }
    }
}
