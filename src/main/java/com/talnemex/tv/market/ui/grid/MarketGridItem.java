/*
 * Contract for one grid cell: its view type and layout id, sizing from parent pixels, and binding
 * into an inflated view.
 */
package com.talnemex.tv.market.ui.grid;

import android.view.ViewGroup;

public interface MarketGridItem extends CellBasedItem {

    public static final int WIDTH_ALL_RAW = -1;

    public int getItemType();

    public void onMeasureCel(int parentHeightPx, int parentWidthPx);

    public void bind(ViewGroup parent, boolean showCorpus);

    public int getLayoutId();
}
