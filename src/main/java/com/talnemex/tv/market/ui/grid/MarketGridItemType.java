/*
 * Integer view-type ids for grid items; NUMBER_OF_TYPES is one past the highest id, giving five.
 */
package com.talnemex.tv.market.ui.grid;

public class MarketGridItemType {

    public static final int BANNER=0;
    public static final int CATEGORY=1;
    public static final int CONTENT=2;
    public static final int SUBSCRIPTIONS=3;
    public static final int VOD_VIDEO=4;

    public static final int NUMBER_OF_TYPES = VOD_VIDEO+1;
}
