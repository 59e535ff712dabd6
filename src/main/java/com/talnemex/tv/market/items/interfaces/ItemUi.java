/*
 * Adds what a screen needs to show an item: lock state, description, name and logo.
 */
package com.talnemex.tv.market.items.interfaces;

public interface ItemUi extends ItemBrowsable {

    boolean isLocked();

    String getDescription();

    String getName();

    String getLogoUrl(int height);
}
