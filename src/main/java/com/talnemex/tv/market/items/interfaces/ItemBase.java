/*
 * Basic contract for parcelable market items: identity, name, link, parent link and parcel size.
 */
package com.talnemex.tv.market.items.interfaces;

import android.os.Parcelable;

public interface ItemBase extends Parcelable {

    ItemBase getParent();

    void setParent(ItemBase parent);

    String getId();

    String getName();

    String getHref();

    int getParcelSize();
}
