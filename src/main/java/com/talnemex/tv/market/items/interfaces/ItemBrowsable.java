/*
 * Adds a browse link to the base item; VodVideo answers it with mStreamsHref.
 */
package com.talnemex.tv.market.items.interfaces;

public interface ItemBrowsable extends ItemBase {

    String getBrowseHref();
}
