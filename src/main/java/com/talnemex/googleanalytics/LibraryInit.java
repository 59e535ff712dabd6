/*
 * Sets up analytics for the whole app when its broadcast arrives. It registers an
 * ActivityEventsTracker for activity lifecycle callbacks. It also registers the four hit receivers
 * on the app's local broadcast manager, each under its own action. Senders reach a tracker by
 * broadcasting locally with the matching action.
 */
package com.talnemex.googleanalytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.TvLocalBroadcastManager;

public class LibraryInit extends BroadcastReceiver {

	private static final String INTENT_FILTER_VIEW = "if_analytics_view";
	private static final String INTENT_FILTER_VIEW_SCHEME = "SCHEME_viewname";
	private static final String INTENT_FILTER_ACTION = "if_analytics_action";
	private static final String INTENT_FILTER_TIMINGS = "if_analytics_timings";

	@Override
	public void onReceive(Context context, Intent intent) {
		final ApplicationBase tvApp = ApplicationBase.getInstance();

		/*
		 * track all activity start/stops
		 */
		final ActivityEventsTracker tracker = new ActivityEventsTracker(context);
		tvApp.registerActivityLifecycleCallbacks(tracker);

		/*
		 * prepare intent filters
		 */
		final IntentFilter iffShowView = new IntentFilter(INTENT_FILTER_VIEW);
		// With a data scheme added, the filter matches only intents whose data URI uses this
		// scheme. ShowViewTracker reads the screen name from that URI's fragment.
		iffShowView.addDataScheme(INTENT_FILTER_VIEW_SCHEME);
		final IntentFilter iffEvents = new IntentFilter(INTENT_FILTER_ACTION);
		final IntentFilter iffTimings = new IntentFilter(INTENT_FILTER_TIMINGS);

		/*
		 * register all trackers
		 */
		final TvLocalBroadcastManager lbm = tvApp.getLocalBroadcastManager();
		lbm.registerReceiver(new ShowViewTracker(), iffShowView);
		lbm.registerReceiver(new EventsTracker(), iffEvents);
		lbm.registerReceiver(new TimingsTracker(), iffTimings);
		// The ecommerce receiver listens on an action written inline here rather than through a
		// constant.
		lbm.registerReceiver(new EcommerceTracker(), new IntentFilter("if_analytics_ecommerce"));
	}
}
