/*
 * Callback through which a page asks its host to open an item.
 */
package com.talnemex.tv.fragments.pages;

import com.talnemex.tv.market.items.interfaces.ItemBrowsable;

public interface OnItemBrowseListener {
    void browseItem(ItemBrowsable it);
}
