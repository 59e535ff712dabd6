/*
 * Callback invoked to show the detail view of a browsable item.
 */
package com.talnemex.tv.market.ui.vod;

import com.talnemex.tv.market.items.interfaces.ItemBrowsable;

public interface OnItemDetailListener {
    void detailItem(ItemBrowsable item);
}
