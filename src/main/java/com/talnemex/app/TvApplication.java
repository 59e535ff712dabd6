/*
 * Registers the TV app's activities and fragments under string keys for later lookup and sets the
 * push receiver on create. It also supplies the purchase helper and orders the video codecs and
 * stream protocols used for stream selection. The update-offer flag is static, so it lasts for the
 * process rather than for one activity.
 */
package com.talnemex.app;

import android.app.Activity;

import com.talnemex.app.recievers.PushMessageReceiver;
import com.talnemex.baselib.fragment.BaseFragment;
import com.talnemex.purchase.PurchaseHelperTv3;
import com.talnemex.tv.fragments.behave.MarketEventsHandler;
import com.talnemex.tv.market.ui.vod.MarketPageVodCategoriesGalleries;
import com.talnemex.utils.TvPurshaseHelper;

import java.util.Map;

/**
 * The TV application: its activities and fragments by key, the push receiver and the stream
 * preferences used to choose among the streams of a channel.
 */
public class TvApplication extends Application {

	private static final String
			PROTOCOL_HLS = "http_live"
		,	PROTOCOL_HTTP = "http"
		,	CODEC_MPEG4 = "mp4v";

	/**
	 * Shared by the whole process and set only through wasUpdateRequested; it is back to false
	 * only in a new process.
	 */
	private static boolean sUpdateRequested;

	public static TvApplication getTvInstance()
	{
		return (TvApplication) theApp;
	}

	/**
	 * Reports whether the update offer was already made in this run.
	 *
	 * @param set - true marks it as made
	 */
	public static boolean wasUpdateRequested(boolean set)
	{
		// The old value is read before writing. The first call with set true returns false, and
		// every later call returns true.
		final boolean was = sUpdateRequested;
		if (set)
			sUpdateRequested = true;
		return was;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		setPushMessageReceiverClass(PushMessageReceiver.class);
	}

	@Override
	protected void initActivities(Map<String, Class<? extends Activity>> activities)
	{
		super.initActivities(activities);
		// These are put after super, so an entry replaces any base entry with the same key.
		activities.put("eula", EulaActivity.class);
		activities.put("main", TvMainActivity2D.class);
		activities.put("market", TvMarketActivity.class);
		activities.put("player", TvPlayerActivity.class);
	}

	@Override
	protected void initFragments(Map<String, Class<? extends BaseFragment>> fragments)
	{
		super.initFragments(fragments);
		fragments.put("markVodCats", MarketPageVodCategoriesGalleries.class);
		// The market activity creates its events handler by this same key, so the two strings must
		// stay equal.
		fragments.put("markEH", MarketEventsHandler.class);
	}

	@Override
	public TvPurshaseHelper getPurchaseHelper(Activity activity)
	{
		return new PurchaseHelperTv3(activity);
	}

	/**
	 * Video codecs in order of preference; devices listed as mpeg4 only get no h264.
	 */
	public String[] getPreferedVideoCodecs()
	{
		// With h264 supported, the codec from GetVideoCodec comes first and mpeg4 is the fallback;
		// otherwise mpeg4 is the only choice.
		return isH264Supported() ? new String[] {GetVideoCodec(), CODEC_MPEG4} : new String[] {CODEC_MPEG4};
	}

	/**
	 * Stream protocols in order of preference, as set by the hls console commands: HLS first when
	 * enabled, left out when disabled, after the default protocol otherwise.
	 */
	public String[] getPreferedProtocols()
	{
		// isHlsEnabled is checked first, so it wins if both flags report true; plain http is
		// always the last choice.
		if (isHlsEnabled())
			return new String[] {PROTOCOL_HLS, GetProtocol(), PROTOCOL_HTTP};
		if (isHlsDisabled())
			return new String[] {GetProtocol(), PROTOCOL_HTTP};
		return new String[] {GetProtocol(), PROTOCOL_HLS, PROTOCOL_HTTP};
	}
}
