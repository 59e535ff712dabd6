/*
 * Callback that receives an item of type T when that item is requested.
 */
package com.talnemex.widgets;

public interface ItemRequestListener<T> {
	void onItemRequest(T item);
}
