/*
 * Callback for loading the image at url into an ImageView.
 */
package com.talnemex.baselib.fragment;

import android.widget.ImageView;

public interface IImageRequestListener {
    public void requestImage(ImageView v, String url);
}
