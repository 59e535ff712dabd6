/*
 * Item that holds positionally indexed, iterable children and accepts single or bulk additions.
 */
package com.talnemex.tv.market.items.interfaces;

import java.util.Collection;

public interface ItemParent<T extends ItemBase> extends ItemUi, Iterable<T> {

    int getChildCount();

    ItemBase getChildAt(int position);

    void addItem(T item);

    void addAll(Collection<T> items);

}
