package com.talnemex.googleanalytics;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.talnemex.baselib.app.ApplicationBase;

/**
 * Encapsulates work with google analytics tracker.
 * <p/>
 * The tracker is configured from the xml resource named <code>analytics</code>;<br/>
 * if this resource is not present then google analytics disabled<br/>
 */
class TvTracker
{
    private static final String XML_RESOURCE_NAME = "analytics";

    /**
     * Stays null when the "analytics" xml resource is absent or setup fails, and every tracker
     * then drops its hits.
     */
    private static Tracker mTracker;
    private static boolean mInitialized;

    /**
     * @return <code>Tracker</code> object initialized from XML configuration file<br/>
     *         if the <code>analytics</code> xml resource is not defined then null returned
     */
    public static synchronized Tracker getTracker()
    {
        if (!mInitialized)
        {
            try
            {
                // Set before the setup so a failure is never retried; later calls return the same
                // result, null included.
                mInitialized = true;

                ApplicationBase ctx = ApplicationBase.getInstance();
                int idAnalytics = ctx.getResources()
                        .getIdentifier(XML_RESOURCE_NAME, "xml", ctx.getPackageName());
                if (idAnalytics != 0)
                {
                    GoogleAnalytics anal = GoogleAnalytics.getInstance(ctx);
                    mTracker = anal.newTracker(idAnalytics);
                    mTracker.enableAutoActivityTracking(true);

                    /* to track all activity start/stops */
                    anal.enableAutoActivityReports(ctx);
                }
            }
            catch (Throwable thr)
            {
            }
        }
        return mTracker;
    }

    /**
     * Builds the tracker again and ties its hits to the given user.
     */
    public static synchronized void recreateInstance(String userId)
    {
        mInitialized = false;
        mTracker = null;
        final Tracker tracker = getTracker();
        if (tracker != null)
        {
            tracker.set("&uid", userId);
        }
    }
}
