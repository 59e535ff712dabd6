/*
 * Callback that asks for the image of an item to be loaded into a view.
 */
package com.talnemex.tv.market.ui.vod;

import android.widget.ImageView;

import com.talnemex.tv.market.items.interfaces.ItemUi;

public interface OnImageRequestListener {
    void onImageRequest(ImageView view, ItemUi item);
}
