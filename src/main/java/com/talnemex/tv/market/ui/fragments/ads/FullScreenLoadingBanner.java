/*
 * Full-screen loading screen that shows an advertisement image scaled to fit its banner view.
 * onCreate starts loading the advert's URL through the base class's loader; when the image buffer
 * arrives, a background task hands decoding and scaling to the UI thread, which replaces and
 * recycles the previous bitmap. A banner with both sides over 10 pixels counts as loaded, letting
 * the base class switch display timing and send beacons. Without an advert a different layout is
 * used and no click listener is set.
 */
package com.talnemex.tv.market.ui.fragments.ads;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talnemex.R;
import com.talnemex.tv.market.items.Advertisement;
import com.talnemex.utils.ImageBuffer;
import com.talnemex.utils.LogTv;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FullScreenLoadingBanner extends FullScreenLoadingBannerBase {
    public static final String ADVERTISEMENT = "advert";
    public static final String TAG = "Banner";

    private int containerHeight;
    private int containerWidth;

    /**
     * Cached pool used only to move off the loader callback before posting back to the UI thread.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static FullScreenLoadingBanner newInstanceAdIMG(final String chName,
                                                           final String chLogoUrl,
                                                           final String chBitrate,
                                                           final Advertisement advert) {
        final Bundle params = new Bundle(3);

        params.putString("chName", chName);
        params.putString("chLogo", chLogoUrl);
        params.putString("chBitr", chBitrate);
        params.putParcelable(ADVERTISEMENT, advert);

        final FullScreenLoadingBanner fragment = new FullScreenLoadingBanner();
        fragment.setArguments(params);
        return fragment;
    }

    /**
     * A null bundle is replaced by an empty one; "aTag" is set to TAG in either case, and onStop
     * passes that key to sendAnalytics.
     */
    public static final FullScreenLoadingBanner newInstanceIMG(Bundle params) {
        if (params == null) {
            params = new Bundle();
        }
        final FullScreenLoadingBanner fragment = new FullScreenLoadingBanner();
        params.putString("aTag", TAG);
        fragment.setArguments(params);
        return fragment;
    }

    protected ImageView mBanner;
    /**
     * The bitmap currently shown, kept so it can be recycled when the next image arrives.
     */
    protected Bitmap mBitmap;
    private View mView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate has read mAdvert from the arguments; setUrl then starts loader
        // 0 because the activity is attached.
        if (mAdvert != null) {
            setUrl(mAdvert.mUrl);
        }
    }

    @Override
    protected View inflateLayout(final LayoutInflater inflater, final ViewGroup container,
                                 final Bundle savedInstanceState) {
        final int layoutId;
        if (mAdvert != null) {
            layoutId = R.layout.fullscreen_loading_banner_down;
        } else {
            layoutId = R.layout.fullscreen_loading_banner_left;
        }
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View v = super.onCreateView(inflater, container, savedInstanceState);
        mView = v;
        mBanner = (ImageView) v.findViewById(R.id.banner);

        // Background colour and click listener are set only with an advert; clicks then reach the
        // base onClick, which sends the advert action.
        if (mAdvert != null) {
            mBanner.setBackgroundColor(mAdvert.mBackground);
            mBanner.setOnClickListener(this);
        }
        return v;
    }

    @Override
    public void onLoadFinished(final Loader<ImageBuffer> loader, final ImageBuffer imageBuffer) {
        super.onLoadFinished(loader, imageBuffer);
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                // mBanner is checked again inside the posted runnable before use.
                if (activity != null && mBanner != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The old image is detached and recycled before decoding, so two
                            // full-screen bitmaps are not held at once.
                            if (mBanner != null) {
                                mBanner.setImageBitmap(null);
                            }
                            if (mBitmap != null) {
                                mBitmap.recycle();
                                mBitmap = null;
                            }

                            System.gc();
                            byte[] buf = imageBuffer.getBuffer();
                            final Bitmap bitmap = BitmapFactory.decodeByteArray(buf, 0, imageBuffer.size());
                            // A failed decode returns null, which leaves the banner empty and
                            // skips the loaded callback.
                            if (bitmap != null) {
                                try {
                                    imageBuffer.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    final int realH = bitmap.getHeight();
                                    final int realW = bitmap.getWidth();
                                    final int h = mBanner.getHeight();
                                    final int w = mBanner.getWidth();
                                    LogTv.d(TAG, "BannerLoaded: realW #" + realW + " realH #" + realH + " w #" + w + " h #" + h);

                                    // Images of 10 pixels or less on a side do not count as
                                    // loaded, so display timing and beacons stay untouched.
                                    if (realH > 10 && realW > 10) {
                                        onBannerLoaded();
                                    }

                                    final double koef1 = (double) h / (double) realH;
                                    final double koef2 = (double) w / (double) realW;

                                    LogTv.d(TAG, "koef1 #" + koef1 + " koef2 #" + koef2);

                                    // The smaller ratio fits the image inside the view while
                                    // keeping its aspect. For a 1920x1080 view and an 800x600
                                    // image, koef1 is 1.8 and koef2 is 2.4, so the result is
                                    // 1440x1080.
                                    final double koef = Math.min(koef1, koef2);

                                    final int resH = (int) (realH * koef);
                                    final int resW = (int) (realW * koef);

                                    LogTv.d(TAG, "resW #" + resW + " resH #" + resH);

                                    // When the view has no size yet koef is 0, both sizes are 0,
                                    // and the original bitmap is shown unscaled; a koef of exactly
                                    // 1.0 also skips scaling.
                                    if (koef != 1.0 && resW > 0 && resH > 0) {
                                        final Bitmap bmp = Bitmap.createScaledBitmap(bitmap, resW, resH, true);
                                        mBanner.setImageBitmap(bmp);
                                        // createScaledBitmap can return the source itself, which
                                        // must then not be recycled.
                                        if (bmp != bitmap) {
                                            bitmap.recycle();
                                        }
                                        mBitmap = bmp;
                                    } else {
                                        mBanner.setImageBitmap(bitmap);
                                        mBitmap = bitmap;
                                    }
                                } catch (Exception e) {
                                    LogTv.e(TAG, "Cannot create bitmap id=" + mAdvert.mId + " '" + mAdvert.mUrl + "'");
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    );
                }
            }
        }
        );
    }

    @Override
    public void onStop() {
        super.onStop();
        sendAnalytics("aTag");
    }

    @Override
    public void onLoaderReset(final Loader<ImageBuffer> loader) {
    }

    @Override
    protected void preventJumping(final boolean onHide) {
        // INVISIBLE keeps the banner's layout space, unlike GONE.
        int visibility = onHide ? View.INVISIBLE : View.VISIBLE;
        mBanner.setVisibility(visibility);
    }

}
