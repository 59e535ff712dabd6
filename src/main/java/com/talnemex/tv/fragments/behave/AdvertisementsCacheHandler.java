/*
 * Keeps the advertisement XML page and the account's ad path current, refreshes the page on a
 * Handler timer, pre-caches image ads through loaders, and picks the ad and loading screen shown
 * before a stream plays. The account bundle sets mAdvertisementUrl, requestAdvertisementNow sends
 * it with a response action, and the ordered broadcast that comes back reaches the advertisement
 * receiver, which stores the page and schedules the next refresh. getLoadingFragment selects an
 * ad, may start a VAST chain answered through handleAdVast, and hands the host a URL through
 * OnNewStreamListener, either directly or from the mScheduleStreamPlay fallback timer. mRequested
 * blocks duplicate XML requests, and mNewAdWaited marks a playback held until a fresh page
 * arrives.
 */
package com.talnemex.tv.fragments.behave;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.talnemex.R;
import com.talnemex.app.AdCacheManager;
import com.talnemex.app.Application;
import com.talnemex.app.ApplicationInit;
import com.talnemex.baselib.fragment.BaseBehaveFragmentBroadcast;
import com.talnemex.baselib.fragment.BaseFragment;
import com.talnemex.tv.market.items.AdRulesGeneric;
import com.talnemex.tv.market.items.AdVast;
import com.talnemex.tv.market.items.AdVastInLine;
import com.talnemex.tv.market.items.Advertisement;
import com.talnemex.tv.market.ui.fragments.ads.FullScreenLoadingBannerGif;
import com.talnemex.tv.market.ui.fragments.ads.FullScreenLoadingBannerHtml;
import com.talnemex.tv.market.ui.fragments.ads.FullScreenLoadingNoBanner;
import com.talnemex.utils.BundlesCache;
import com.talnemex.utils.ImageBuffer;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.StreamLoader;
import com.talnemex.widgets.HUDDebug;

import java.util.ArrayList;
import java.util.List;

/********************************************************************************
 * FRAGMENT - used for caching advertisement images & handling
 * advertisement XML contents.
 * 
 * When and which advertisement to show is decided here.
 * 
 ********************************************************************************/
public class AdvertisementsCacheHandler extends BaseBehaveFragmentBroadcast implements LoaderManager.LoaderCallbacks<ImageBuffer>{

    /**
     * Keys into mBundles for the per-ad last show time and show count, which are handed to
     * Advertisement.getRandomAdvertisement.
     */
    public static final String FILE_NAME_NUMBER_OF_SHOWS = "adNumberOfShows";
    public static final String FILE_NAME_LAST_SHOW_TIME = "adLastShowTime";

	private static final String TAG = "AdvertisementsCacheHandler";
    private static final String ADS = "ads";
    private static final String RULES_GENERIS = "genRules";

    /**
     * Implemented by the host activity; it receives a stream URL to play, the markers "reselectAd"
     * or "replaceAd", or null.
     */
    public interface OnNewStreamListener {
        void playback(String url);
    }

	/**
	 * The filter strings below register the receivers, and the same values go out as "respAction"
	 * so each response returns to the matching receiver.
	 */
	private static final String INTENT_KEY_BUNDLE = "bundle";
	private static final String INTENT_FILTER_ADVERTISEMENT = ".page_advertisement";
	private static final String INTENT_FILTER_ACCOUNT = ".page_account";
	private static final String INTENT_FILTER_VAST = ".page_ad_vast";

	private static final String KEY_URL = "url";

	/**
	 * Retry delays for a failed XML response start here and double on each failure.
	 */
	private static final int ADS_XML_REQUEST_INTERVAL_DEFAULT_MS = 1000;
	/**
	 * Positive refresh intervals from the ad rules are raised to this floor, e.g. 3000 becomes
	 * 10000.
	 */
	private static final int ADS_XML_UPDATE_INTERVAL_MINIMUM = 10*1000;
	private static final int ADS_XML_UPDATE_INTERVAL_DEFAULT_MS = 60*1000;
    private static final int STREAM_PLAY_TIMEOUT_MS = 500;
    private static final int STREAM_PLAY_TIMEOUT_FOR_HTML_MS = 2500;

	/**
	 * Last accepted ad page, or null; null makes the next loading call request a new page
	 * immediately; its "crTime" long drives the refresh delay.
	 */
	private Bundle mAdvertisement;
	private String mAdvertisementUrl;
	/**
	 * A value of -1 (no ads path) or 0 turns off periodic refresh.
	 */
	private long mUpdatePeriod = ADS_XML_UPDATE_INTERVAL_DEFAULT_MS;
    private boolean mLoadCache = true;

    private Handler mHandler;
    /**
     * Set when an XML request is sent and cleared on its response or on pause, so only one request
     * is outstanding at a time.
     */
    private boolean mRequested = false;

    /**
     * True while a playback is held until a fresh page arrives; the ad receiver then resumes it.
     */
    private boolean mNewAdWaited = false;
    private String mCurrentVideoHref;
    /**
     * Failure retry sequence: 1000, 2000, 4000, … 32000, then 64000 repeatedly, because doubling
     * stops once the value reaches 60000; a good page resets it to 1000.
     */
    private int mRequestPeriod = ADS_XML_REQUEST_INTERVAL_DEFAULT_MS;
    private Advertisement mVideoAdvert;
    private String mChannelID;
    private String mVideoID;
    private String mVideoUrlParam;
    /**
     * The last wrapper response is merged into the next VAST response; mWrapperCount limits the
     * chain to five wrapper hops.
     */
    private AdVast mVastWrapper;
    private int mWrapperCount = 0;

    /**
     * Affects only later cacheAdvertisement calls; loaders already started keep running.
     */
    public void loadCache(boolean enable) {
        mLoadCache = enable;
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LogTv.d(TAG, "onAttach " + hashCode()); 
		try {
			mPlayListener = (OnNewStreamListener) activity;
        } catch (ClassCastException e) {
            LogTv.i(TAG, activity.toString() + " should implement OnNewStreamListener interface");
        }

        mHandler = new Handler();

        handleAccount(ApplicationInit.getAccount());
        handleAdvertisement(ApplicationInit.getAdvertisement());
    }

	@Override
	protected void initBroadcasts() {
		BroadcastReceiver reciever = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// This stops the ordered broadcast here, so priority-3 delivery ends with this
				// receiver. The held flag is read before the shared state is cleared below.
				abortBroadcast();
                boolean newAdWaited = mNewAdWaited;
                
				Application.getInstance().setAdXmlResponseTime(System.currentTimeMillis());
				mRequested = false;
                mNewAdWaited = false;
				// Computed before handleAdvertisement replaces the field, so it is true only for
				// the first page this instance receives.
				boolean firstDownload = mAdvertisement == null;
				
				Bundle bb = intent.getBundleExtra(INTENT_KEY_BUNDLE);
				handleAdvertisement(bb);
				LogTv.d(TAG, "Advertisement page handler " + hashCode() + " loaded: " + (mAdvertisement!=null));
				HUDDebug.log(1, "Advertisement xml updated");
				
				// This sends a show request for the APP_START id through showAd when the resource
				// flag enables it.
				if (firstDownload && Application.getAppResources().getBoolean(R.bool.enable_request_account_on_start)) {
                    showAd("APP_START");
				}
				
				// With a usable page, the retry backoff resets and the refresh is rescheduled from
				// the page's crTime; a held playback is told "reselectAd".
				if (mAdvertisement != null) {
				    mRequestPeriod = ADS_XML_REQUEST_INTERVAL_DEFAULT_MS;
                    startAdvertLoading(mAdvertisementUrl);
                    if (newAdWaited && mPlayListener!=null) {
                        mPlayListener.playback("reselectAd");
                    }
				} else {
                    // With no usable page, this retries after the current backoff, then doubles
                    // it.
                    mHandler.removeCallbacks(mScheduleAdvertisementsXmlDownload);
                    mHandler.postDelayed(mScheduleAdvertisementsXmlDownload, mRequestPeriod);
				    if (mRequestPeriod < ADS_XML_UPDATE_INTERVAL_DEFAULT_MS) {
                        mRequestPeriod = mRequestPeriod * 2;
                    }
                    if (newAdWaited && mPlayListener!=null) {
                        // The held playback goes on with the original stream and no ad, once: the
                        // fallback timer posted for it is dropped.
                        mHandler.removeCallbacks(mScheduleStreamPlay);
                        mPlayListener.playback(mCurrentVideoHref);
                    }
				}
			}
		};
		IntentFilter adv = new IntentFilter(INTENT_FILTER_ADVERTISEMENT);
		adv.setPriority(3);
		registerReciever(adv, reciever);
		
		// Not aborted, so lower-priority receivers also get the account page. A changed ads path
		// takes effect at once through the reschedule.
		BroadcastReceiver accoutReciever = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				LogTv.d(TAG, "Account in advertisement page handler. Intent - " + intent);
                Bundle bb = intent.getBundleExtra(INTENT_KEY_BUNDLE);
				handleAccount(bb);
                startAdvertLoading(mAdvertisementUrl);
			}
		};
		IntentFilter acc = new IntentFilter(INTENT_FILTER_ACCOUNT);
		acc.setPriority(3);
		registerReciever(acc, accoutReciever);

        BroadcastReceiver vastReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // VAST responses are consumed here and fed to handleAdVast, which ignores them
                // unless a VAST ad is pending.
                abortBroadcast();
               LogTv.d(TAG, "Ad Vast page handled");
               Bundle bb = intent.getBundleExtra(INTENT_KEY_BUNDLE);
               handleAdVast(bb);
           }
        };
        IntentFilter vast = new IntentFilter(INTENT_FILTER_VAST);
        vast.setPriority(3);
        registerReciever(vast, vastReciever);
	}

	@Override
	public void onResume() {
		super.onResume();
		LogTv.d(TAG, "onResume " + (mAdvertisement == null)); 
        handleAccount(ApplicationInit.getAccount());
        handleAdvertisement(ApplicationInit.getAdvertisement());
        startAdvertLoading(mAdvertisementUrl);
    }

	@Override
	public void onPause() {
		super.onPause();
		LogTv.d(TAG, "onPause"); 
        // Cleared so that a response lost while paused does not block the next request after
        // resume. Only the XML refresh timer is cancelled here.
        mRequested = false;

        mHandler.removeCallbacks(mScheduleAdvertisementsXmlDownload);
    }

    @Override
    public Loader<ImageBuffer> onCreateLoader(int id, Bundle args) {
        Loader<ImageBuffer> loader = null;
        if (args!=null){
            String url = args.getString(KEY_URL);
            if (!TextUtils.isEmpty(url)){
                loader = new StreamLoader(getActivity(), url, false);
            }
        }
        return loader;
    }

    /**
     * Loaders only fill the cache; the returned buffer is not used here.
     */
    @Override
    public void onLoadFinished(Loader<ImageBuffer> loader, ImageBuffer data) {
    }

    @Override
    public void onLoaderReset(Loader<ImageBuffer> loader) {
    }

    /**
     * Resolves a VAST response for the pending mVideoAdvert; a response arriving after the
     * fallback timer cleared it is dropped by the guard. A wrapper under the five-hop limit
     * triggers a request for its wrapper URI and returns to await the next response. Past the
     * limit, error 302 is set and the wrapper's own inline is used. A response with no inline sets
     * 303 and falls back to the stored wrapper. The error code starts at 900.
     */
    private void handleAdVast(Bundle adVast) {
        if (adVast!=null && mPlayListener!=null && mVideoAdvert != null) {
            LogTv.d(TAG, ">> handleAdVast " + mVideoAdvert.mId);
            String uri = null;
            AdVastInLine inLine = null;
            long error = 900L;
            AdVast vast = adVast.getParcelable("AdVast");
            if (vast!=null && vast.mInLine!=null) {
               if (mVastWrapper != null) {
                   // Data from the previous wrapper hop is merged into this response before its
                   // type is checked.
                   vast.Merge(mVastWrapper);
               }
               if (vast.isWrapper()){
                   if (mWrapperCount < 5) {
                       mVastWrapper = vast;
                       mWrapperCount++;
                       Bundle extras = new Bundle();
                       extras.putString("respAction", INTENT_FILTER_VAST);
                       String url = Advertisement.addStatistic(vast.getWrapperURI(), mChannelID, mVideoID, 0);
                       sendUrl(url, true, false, 4, 0, false, extras);
                       LogTv.d(TAG, "<< handleAdVast Wrapper " + url);
                       HUDDebug.log(1, "Download wrapper " + url);
                       return; //We should load wrapper - exit
                   } else {
                       error = 302L;
                   }
               }
               inLine = vast.mInLine;
            } else {
                error = 303L;
                vast = mVastWrapper;
                if (vast!=null) {
                    inLine = vast.mInLine;
                }
            }
            // Only an inline with a non-empty video href is playable; mVideoEmbedded picks how its
            // URL is built.
            if (vast !=null && inLine !=null && !TextUtils.isEmpty(inLine.getVideoHref()) && mVideoAdvert!=null) {
                mVideoAdvert.handleAdVast(inLine);
                //Video instream
                if (mVideoAdvert.mAdRules.mVideoEmbedded == 1) {
                    if (mCurrentVideoHref != null) {
                        // Mode 1 builds the URL from the current stream href and mVideoUrlParam;
                        // uri stays null when no current href is set.
                        uri = inLine.configVideoHref(mCurrentVideoHref, mVideoUrlParam);
                    }
                    HUDDebug.log(1, "Video instream " + uri);
                } //Video in player client controlled
                else if (mVideoAdvert.mAdRules.mVideoEmbedded == 2) {
                    uri = inLine.getVideoHref();
                    HUDDebug.log(1, "Video inplayer " + uri);
                } //Video localfile controlled
                else {
                    // A locally cached copy is preferred, with the remote href as fallback.
                    uri = AdCacheManager.getCachedUri(inLine.getVideoHref());
                    if (uri==null) {
                        uri = inLine.getVideoHref();
                    }
                    HUDDebug.log(1, "Video localfile "+uri);
                }
            } else if (inLine!=null) {
                // 401 is used only when no earlier code was set and the href is empty; the error
                // is reported and the host is told "replaceAd".
                if (error == 900L && TextUtils.isEmpty(inLine.getVideoHref())) {
                    error = 401L;
                }
                inLine.sendEventError(this, mChannelID, mVideoID, 0, null, error);
                uri = "replaceAd";
            }
            // The fallback timer is cancelled so the listener is called once. Clearing
            // mVideoAdvert makes later VAST responses for this session no-ops. With no inline on
            // either path, uri is null.
            mHandler.removeCallbacks(mScheduleStreamPlay);
            LogTv.d(TAG, "<< handleAdVast " + uri);
            mVideoAdvert = null;
            mPlayListener.playback(uri);
         }
    }

    /**
     * The page is cleared first, so a null bundle or one from another filter leaves no page.
     * String.valueOf turns a missing "intentFilter" into "null", so compareTo cannot fail on null.
     * A pending refresh is cancelled and reposted from the new interval. Interval 0 or negative
     * disables refresh, and each listed ad is offered to the pre-cache.
     */
    private void handleAdvertisement(Bundle advertPage){
        mAdvertisement = null;
        if (advertPage != null) {
            LogTv.d(TAG, "handleAdvertisement");
            mHandler.removeCallbacks(mScheduleAdvertisementsXmlDownload);
            String incomeFilter = String.valueOf(advertPage.getString("intentFilter"));
            if (incomeFilter.compareTo(INTENT_FILTER_ADVERTISEMENT) == 0) {
                mAdvertisement = advertPage;
                mVideoUrlParam = advertPage.getString("videoUrlParam");
                AdRulesGeneric genRules = advertPage.getParcelable(RULES_GENERIS);
                long interval = ADS_XML_UPDATE_INTERVAL_DEFAULT_MS;
                if (genRules != null) {
                    interval = genRules.mUpdateInterval;
                }
                if (interval > 0 && interval < ADS_XML_UPDATE_INTERVAL_MINIMUM) {
                        interval = ADS_XML_UPDATE_INTERVAL_MINIMUM;
                }
                mUpdatePeriod = interval;
                if (interval > 0) {
                    mHandler.postDelayed(mScheduleAdvertisementsXmlDownload, mUpdatePeriod);
                }

                List<Advertisement> ads = advertPage.getParcelableArrayList(ADS);
                if (ads != null) {
                    for (Advertisement ad : ads) {
                        cacheAdvertisement(ad);
                    }
                }
                LogTv.d(TAG, "Advertisement XML handled. ");
            }
        }
    }

    /**
     * With no page, this requests now. Otherwise the delay is crTime + period - now. Example:
     * period 60000 with crTime 45000 ms ago gives 15000. With crTime 0 the full period is used. A
     * negative delay restamps crTime as now minus the period and requests now.
     */
    private void startAdvertLoading(String advertUrl) {
        mHandler.removeCallbacks(mScheduleAdvertisementsXmlDownload);
        if (mAdvertisement == null) {
            requestAdvertisementNow();
        } else {
            if (mUpdatePeriod > 0) {
                long lastUpdateTime = mAdvertisement.getLong("crTime", 0);
                long delay = mUpdatePeriod;
                if (lastUpdateTime != 0) {
                    delay = lastUpdateTime + mUpdatePeriod - System.currentTimeMillis();
                }
                LogTv.d(TAG, "schedule adXml load. delay ms - " + delay);
                if (delay < 0) {
                    mAdvertisement.putLong("crTime", System.currentTimeMillis() - mUpdatePeriod);
                    requestAdvertisementNow();
                } else {
                    mHandler.postDelayed(mScheduleAdvertisementsXmlDownload, delay);
                }
            }
        }
    }

    /**
     * A null bundle changes nothing. An empty "ads_path" disables refresh and clears the URL, so
     * requestAdvertisementNow does nothing. A different path zeroes the current page's crTime, so
     * the next schedule waits a full period.
     */
    private void handleAccount(Bundle account) {
        if (account != null) {
            String advertisements = account.getString("ads_path");
            if (TextUtils.isEmpty(advertisements)) {
                mUpdatePeriod = -1;
                mAdvertisementUrl = null;
            }
            else {
                if (!TextUtils.isEmpty(mAdvertisementUrl) && mAdvertisementUrl.compareTo(advertisements) != 0) {
                    if (mAdvertisement != null) {
                        mAdvertisement.putLong("crTime", 0);
                    }
                }
                mAdvertisementUrl = advertisements;
            }
        }
    }

    /**
     * With no page, this triggers a request and returns null. Otherwise selection uses the current
     * time and the show-time and show-count bundles from mBundles.
     */
    public Advertisement getRandomAdvertisement(String requestId) {
        Advertisement result = null;
        LogTv.d(TAG, "Looking ad for " + requestId);
        if (mAdvertisement == null) {
            requestAdvertisementNow();
        } else {
            List<Advertisement> ads = mAdvertisement.getParcelableArrayList(ADS);
            if (ads != null) {
                AdRulesGeneric genRules = mAdvertisement.getParcelable(RULES_GENERIS);
                Bundle showTime = mBundles.get(FILE_NAME_LAST_SHOW_TIME);
                Bundle showNumb = mBundles.get(FILE_NAME_NUMBER_OF_SHOWS);
                result = Advertisement.getRandomAdvertisement(ads, System.currentTimeMillis(), showTime, showNumb, requestId);
            }
        }
        return result;
    }

    /**
     * Cancels any pending play timer and resets the per-playback VAST state. A page whose last
     * response is older than 1.5 periods is refreshed before use. Example: period 60000, last
     * response 95000 ms ago > 90000, so the href is held with a 6000 ms fallback and a no-banner
     * screen is returned. Before any response at all, the fallback is 5000 ms.
     */
    public BaseFragment getLoadingFragment(Bundle srcArgs, String videoHref) {
        if (srcArgs==null) {
            srcArgs = new Bundle();
        }
        Advertisement selected = null;
        LogTv.d(TAG, "getLoadingFragment " + hashCode());
        String selectedVideo = null;

        mHandler.removeCallbacks(mScheduleStreamPlay);
        mNewAdWaited = false;
        mVastWrapper = null;
        mVideoAdvert = null;

        if (mAdvertisement != null) {
            final long respTime = Application.getInstance().getAdXmlResponseTime();
            if (respTime > 0 && mUpdatePeriod > 0 && (System.currentTimeMillis() - respTime) > ((mUpdatePeriod*3)/2)) {
                LogTv.d(TAG, "Ad update wait " + hashCode());
                requestAdvertisementNow();
                mNewAdWaited = true;
                mCurrentVideoHref = videoHref;
                mHandler.postDelayed(mScheduleStreamPlay, STREAM_PLAY_TIMEOUT_MS*12);
                return getLoadingFragment(srcArgs, null, null);
            }
        } else if (!TextUtils.isEmpty(mAdvertisementUrl) && Application.getInstance().getAdXmlResponseTime() == 0) {
            LogTv.d(TAG, "First Ad update wait " + hashCode());
            requestAdvertisementNow();
            mNewAdWaited = true;
            mCurrentVideoHref = videoHref;
            mHandler.postDelayed(mScheduleStreamPlay, STREAM_PLAY_TIMEOUT_MS*10);
            return getLoadingFragment(srcArgs, null, null);
        }

        // Channel ids are tried in order; the first one that yields an ad sets mChannelID and
        // mVideoID and is written back as "chCatId".
        ArrayList<String> channelIds = srcArgs.getStringArrayList("advIDs");
        if (channelIds != null) {
            for (String chId : channelIds) {
                selected = getRandomAdvertisement(chId);
                if (selected != null) {
                    LogTv.d(TAG, "Ad selected for channel: " + chId);
                    mChannelID = chId;
                    mVideoID = srcArgs.getString("chId");
                    srcArgs.putString("chCatId", chId);
                    break;
                }
            }
        }

        if (selected!=null) {
            //Request VAST ads
            if (selected.mType == 3) {
                LogTv.d(TAG, "Request VAST ads");
                mVideoAdvert = new Advertisement(selected);

                mWrapperCount = 0;
                Bundle extras = new Bundle();
                extras.putString("respAction", INTENT_FILTER_VAST);
                String url = Advertisement.addStatistic(selected.mExternalXml, mChannelID, mVideoID, 0);
                sendUrl(url, true, false, 4, 0, false, extras);
            } else
            //Check case when selected advert has own video under it. In this case
            //we should play this video instead of MAIN(embedded) video
            if (selected.mType == 2) {
                mVideoAdvert = selected;
                if (selected.mAdRules.mVideoEmbedded == 0) {
                    // Mode 0 is treated as instream, so the ad's video is combined with the main
                    // href.
                    selected.mAdRules.mVideoEmbedded = 1;
                }
                selectedVideo = selected.configVideoHref(videoHref, mVideoUrlParam);
            }
        }

        // Ad video: plays after 500 ms. HTML banner: 2500 ms. Pending VAST: the ad's maximum
        // prepare time, which serves as a fallback, with the original href passed in args.
        // Otherwise 500 ms. No timer is posted when the href is empty.
        int nPrepareTime = STREAM_PLAY_TIMEOUT_MS;
        if (!TextUtils.isEmpty(selectedVideo) && mPlayListener!=null) {
            mCurrentVideoHref = selectedVideo;
            mHandler.postDelayed(mScheduleStreamPlay, STREAM_PLAY_TIMEOUT_MS);
        } else {
            if (selected != null && selected.mType == 4) {
                nPrepareTime = STREAM_PLAY_TIMEOUT_FOR_HTML_MS;
            } else if (mVideoAdvert != null) {
                nPrepareTime = mVideoAdvert.getMaxPrepareTime();
                srcArgs.putString("VideoHref", videoHref);
            }
            mCurrentVideoHref = videoHref;
            if (!TextUtils.isEmpty(mCurrentVideoHref)) {
                mHandler.postDelayed(mScheduleStreamPlay, nPrepareTime);
            }
        }

        if (selected!=null&&selected.mAdRules!=null && LogTv.isLogEnabled()) {
            String logAdvert = "Selected Ad t:" + selected.mType + " id: " + selected.mId +
                        " period: " + selected.mAdRules.mMinDisplayPeriod+
                        " count: " + selected.mAdRules.mMaxImpressions+
                        " l:" + selected.mAdRules.mPriorityLevel+
                        " w:" + selected.mAdRules.mPriorityWeight;
            LogTv.d(TAG, logAdvert);
            HUDDebug.log(1, logAdvert);
        }

        // The selected ad picks the banner fragment, and the pending VAST ad goes along as
        // "adVideo".
        return getLoadingFragment(srcArgs, selected, mVideoAdvert);
    }

    /**
     * Fallback playback of mCurrentVideoHref. If a wrapper chain was started, error 301 is
     * reported through its inline. Clearing mVideoAdvert makes any late VAST response a no-op.
     */
    private final Runnable mScheduleStreamPlay = new Runnable() {
        @Override
        public void run() {
            if (mPlayListener!=null) {
                mPlayListener.playback(mCurrentVideoHref);

                if (mVastWrapper!=null && mVastWrapper.mInLine!=null) {
                    mVastWrapper.mInLine.sendEventError(AdvertisementsCacheHandler.this, mChannelID, mVideoID, 0, null, 301L);
                }

                mVideoAdvert = null;
                mNewAdWaited = false;
            }
        }
    };
    
    /**
     * A null ad and types other than 0, 1 and 4 (such as 2 and 3) get the no-banner screen; 0 and
     * 1 share the GIF screen, and 4 gets the HTML screen.
     */
    protected BaseFragment getLoadingFragment(Bundle srcArgs, Advertisement advert, Advertisement videoAdvert){
        BaseFragment result = null;
        if (srcArgs==null) {
            srcArgs = new Bundle();
        }
        srcArgs.putParcelable("advert", advert);
        srcArgs.putParcelable("adVideo", videoAdvert);

        if (advert == null){
            result = FullScreenLoadingNoBanner.newInstance(srcArgs); 
        } else if (advert.mType == 0) {
            result = FullScreenLoadingBannerGif.newInstanceGIF(srcArgs);
        } else if (advert.mType == 1){
            result = FullScreenLoadingBannerGif.newInstanceGIF(srcArgs);
        } else if (advert.mType == 4){
            result = FullScreenLoadingBannerHtml.newInstanceHTML(srcArgs);
        } else {
            result = FullScreenLoadingNoBanner.newInstance(srcArgs);
        }
        
        return result;	
    }
    
    /**
     * Null when the host activity does not implement OnNewStreamListener.
     */
    private OnNewStreamListener mPlayListener;
	/**
	 * Periodic refresh; requestAdvertisementNow skips it while a request is outstanding or no URL
	 * is set.
	 */
	private final Runnable mScheduleAdvertisementsXmlDownload = new Runnable() {
		@Override
		public void run() {
            requestAdvertisementNow();
		}
	};
	
	/**
	 * Pre-caches only image types 0 and 1 flagged mPreCache, and only while attached with caching
	 * enabled. The loader id comes from the ad id's hashCode, and initLoader reuses an existing
	 * loader with that id instead of restarting it.
	 */
	private void cacheAdvertisement(Advertisement advertisement) {
	    if (getActivity() != null && mLoadCache && advertisement.mPreCache) {
	        if (advertisement.mType == 0 || advertisement.mType == 1) {
	            Bundle args = new Bundle();
	            args.putString(KEY_URL, advertisement.mUrl);
                getLoaderManager().initLoader(advertisement.mId.hashCode(), args, this);
	        }
	    }
	}
	
    /**
     * Sends the ad URL with the advertisement response action, so the reply comes back to the
     * advertisement receiver.
     */
    private void requestAdvertisementNow() {
        if (!TextUtils.isEmpty(mAdvertisementUrl) && !mRequested) {
            LogTv.d(TAG, "requestAdvertisement " + hashCode());
            HUDDebug.log(1, "Request ads xml " + mAdvertisementUrl);
            mRequested = true;
            Bundle extras = new Bundle();
            extras.putString("respAction", INTENT_FILTER_ADVERTISEMENT);
            sendUrl(mAdvertisementUrl, false, false, 4, 3, false, extras);
        }
    }

    /**
     * Sends an ordered broadcast carrying the request id under "show_adv", through the attached
     * activity.
     */
    private void showAd(String reqID) {
        Intent ii = new Intent(".handle_show_adv");
        ii.putExtra("show_adv", reqID);
        // The player launcher takes it as it takes pages: globally, in the app's category.
        ii.addCategory(getString(R.string.app_name));
        getActivity().sendOrderedBroadcast(ii, null);
    }

    /**
     * A null id returns false without a lookup. Otherwise the full selection runs, which requests
     * the page when none is held.
     */
    public boolean isAdPresent(String requestID) {
        boolean result = false;
        if (requestID != null) {
            result = getRandomAdvertisement(requestID) != null;
        }
        return result;
    }

    /**
     * Holds the show-time and show-count bundles consulted by ad selection.
     */
    private final BundlesCache mBundles = new BundlesCache();
}
