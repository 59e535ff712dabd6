/*
 * Collects the integer type tags for item classes; EVENT and ACTION are read from Event.TYPE and
 * Action.TYPE, so they follow those fields.
 */
package com.talnemex.baselib.parcelables;

public class ItemsConsts {

    public static final int EVENT = Event.TYPE;
    public static final int MENU_ACTION = 9;
    public static final int ACTION = Action.TYPE;
    public static final int CAST = 11;
    public static final int IMAGE = 12;
    public static final int BANNER = 13;
    public static final int CATEGORY = 14;
    public static final int CHANNEL = 15;
    public static final int MESSAGE = 16;
    public static final int PAYMENT = 17;
    public static final int SUBSCRIPTION = 18;
    public static final int TAB = 19;
    public static final int PRICE = 20;
    public static final int RATING = 21;
    public static final int STREAM = 22;
    public static final int VOD_CHANNEL = 23;
    public static final int VOD_VIDEO = 24;
    public static final int LIVE_PREVIEW = 25;

    /**
     * Distinct from BaseParcelable.FLAG_NULL, which is the null marker that writeParcelableItem
     * and the read helpers use.
     */
    public static final int FLAG_NULL = -1;

    // Ad items
    public static final int AD = 100;
    /**
     * Ad tags are offsets from AD and are listed out of numeric order; for example AD_TRACKING is
     * 100 + 5 = 105, the value AdTracking.describeContents returns and BaseItem.readParcelableItem
     * switches on.
     */
    public static final int AD_RULES = AD + 1;
    public static final int ADS_RULES_GENERIC = AD + 3;
    public static final int AD_ACTION = AD + 2;
    public static final int AD_TRACKING = AD + 5;
    public static final int AD_VAST_INLINE = AD + 4;
    public static final int AD_EXTENSION = AD + 6;
    public static final int AD_VAST = AD + 7;
    public static final int AD_VAST_MEDIA_FILE = AD + 8;
    public static final int AD_VAST_TRACKING_EVENTS = AD + 9;

    // Categories extensions
    public static final int CATEGORY_CONTENT = 140;

}
