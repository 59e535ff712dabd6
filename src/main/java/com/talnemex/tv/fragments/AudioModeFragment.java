/*
 * Drives a caller-supplied View as an audio-mode overlay: show sets a logo image and a low-speed
 * indicator, then makes the view visible, and hide makes it invisible. The last logo URL is cached
 * so repeated show calls with the same URL leave the image alone. A null view turns both methods
 * into no-ops.
 */
package com.talnemex.tv.fragments;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.talnemex.baselib.R;
import com.talnemex.baselib.parcelables.IImage;
import com.talnemex.widgets.BaseImageView;

import java.util.concurrent.TimeUnit;

public class AudioModeFragment {

    /**
     * Last URL handed to the image view; stays null until a logo view is found.
     */
    String mLogoUrl;
    View mView;

    /**
     * Adapts one fixed URL to IImage: every size or scale variant returns the same URL, refresh
     * rates are 0, and isEmpty is always false.
     */
    private static class ImageLogo implements IImage, Parcelable {
        private String mURL;

        public ImageLogo(String url) {
            super();
            mURL = url;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mURL);
        }

        @Override
        public String getImageUrl() {
            return mURL;
        }

        @Override
        public String getTemplateUrl() {
            return mURL;
        }

        @Override
        public String getImageUrl(int width, int height) {
            return mURL;
        }

        @Override
        public String getImageUrl(int width, int height, ImageView.ScaleType scaleType) {
            return mURL;
        }

        @Override
        public int getRefreshRate() {
            return 0;
        }

        @Override
        public int getRefreshRate(TimeUnit timeUnit) {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    public AudioModeFragment(View view) {
        mView = view;
    }

    public void show(String logoUrl, boolean isLowSpeed) {
        if (mView!=null) {
            BaseImageView bi = (BaseImageView) mView.findViewById(R.id.logo);
            // Example: show("a", …) twice reloads only once. If the logo view is missing, mLogoUrl
            // is not updated, so a later call can still apply the URL.
            if (!TextUtils.equals(logoUrl, mLogoUrl) && bi != null) {
                mLogoUrl = logoUrl;
                // A null or empty URL clears the image instead of wrapping an empty address.
                bi.setImageEntity(TextUtils.isEmpty(logoUrl)? null : new ImageLogo(logoUrl));
                bi.requestLayout();
            }

            View lowSpeed = mView.findViewById(R.id.low_speed);
            if (lowSpeed != null) {
                // INVISIBLE keeps the indicator's layout space, so the surrounding layout does not
                // shift.
                lowSpeed.setVisibility(isLowSpeed? View.VISIBLE : View.INVISIBLE);
            }
            mView.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        // A view that is GONE is also switched to INVISIBLE here.
        if (mView!=null && mView.getVisibility() != View.INVISIBLE) {
            mView.setVisibility(View.INVISIBLE);
        }
    }
}
