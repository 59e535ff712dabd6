/*
 * Plays an animated GIF advertisement as a full-screen loading banner. When the loader delivers
 * the image bytes, onLoadFinished decodes them, computes a target size that fits the banner view
 * while keeping the GIF's aspect ratio, and starts mImageSetter on the main-thread Handler. The
 * runnable shows one scaled frame, then reposts itself after that frame's delay, looping back to
 * frame 0. Lifecycle callbacks gate the loop: onAttach must create the Handler first, onResume and
 * onPause start and stop the loop, and onStop releases the decoded frames.
 */
package com.talnemex.tv.market.ui.fragments.ads;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.Loader;
import android.widget.ImageView;

import com.talnemex.tv.market.items.Advertisement;
import com.talnemex.utils.GifDecoder;
import com.talnemex.utils.GifDecoderScaled;
import com.talnemex.utils.ImageBuffer;
import com.talnemex.utils.LogTv;

public class FullScreenLoadingBannerGif extends FullScreenLoadingBanner {
    /**
     * Lower bound on the delay between frames, in milliseconds.
     */
    private static final int MIN_GIF_DELAY =500;
    private static final String TAG = "AdvertisementGIF";

    private Handler mHandler;
    private final GifDecoder mGifDecoder = new GifDecoderScaled();
    private int mCurrentFrame;
    private int mResH;
    private int mResW;

    /**
     * Draws the current frame and schedules the next one, so each run keeps the animation going.
     */
    private Runnable mImageSetter = new Runnable() {

        @Override
        public void run() {

            LogTv.d(TAG, "new Gif Image");
            // Removing any pending copy of itself first means that posts from both onResume and
            // onLoadFinished still leave only one chain running.
            mHandler.removeCallbacks(this);
            final int count = mGifDecoder.getFrameCount();
            // With no frames or no target size, nothing is drawn and nothing is reposted, so the
            // loop stops until it is posted again.
            if ( count != 0 && mResH > 0 && mResW > 0) {
                if (mCurrentFrame >= count) {
                    mCurrentFrame =0;
                }

                setGifImage(mCurrentFrame,mBitmap,mResH,mResW,mGifDecoder,mBanner);

                int delay = mGifDecoder.getDelay(mCurrentFrame);
                mCurrentFrame++;
                // Short frame delays are raised to the minimum, so a frame delay of 100 becomes
                // 500.
                if (delay < MIN_GIF_DELAY) {
                    delay = MIN_GIF_DELAY;
                }
                mHandler.postDelayed(mImageSetter, delay);

            }

        }
    };

    /**
     * Packs the channel name, logo URL, bitrate and advert under the keys "chName", "chLogo",
     * "chBitr" and "advert".
     */
    public static FullScreenLoadingBannerGif newInstanceAdGIF(String chName, String chLogoUrl, String chBitrate, Advertisement advert) {
        final Bundle b = new Bundle(3);
        b.putString("chName", chName);
        b.putString("chLogo", chLogoUrl);
        b.putString("chBitr", chBitrate);
        b.putParcelable("advert", advert);
        final FullScreenLoadingBannerGif fragment = new FullScreenLoadingBannerGif();
        fragment.setArguments(b);
        return fragment;
    }


    /**
     * A null args becomes an empty Bundle, and "aTag" is always set to this class's tag.
     */
    public static final FullScreenLoadingBannerGif newInstanceGIF(Bundle args) {
        if (args == null) {
            args = new Bundle();
        }
        FullScreenLoadingBannerGif fragment= new FullScreenLoadingBannerGif();
        args.putString("aTag", TAG);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Scales the chosen frame to exactly resW by resH and shows it in banner. The decoder's frame
     * is recycled only when createScaledBitmap returned a different bitmap. The bitmap passed as
     * currentBanner is recycled after the new one is set.
     */
    protected void setGifImage(int currentFrame, Bitmap currentBanner, int resH, int resW, GifDecoder gifDecoder, ImageView banner) {
        if (banner != null &&  resH > 0 && resW > 0) {

            Bitmap frameBitmap = gifDecoder.getFrame(currentFrame);

            if (checkSourceBitmap(frameBitmap)) {

                Bitmap newBanner = Bitmap.createScaledBitmap(frameBitmap, resW, resH, true);
                if (newBanner != frameBitmap) {
                    frameBitmap.recycle();
                }

                banner.setImageBitmap(newBanner);

                if (currentBanner != null) {
                    currentBanner.recycle();
                }

            }
        }
    }

    /**
     * Accepts only a non-null, unrecycled bitmap with positive width and height.
     */
    private boolean checkSourceBitmap(Bitmap bb) {
        return bb != null && !bb.isRecycled() && bb.getHeight() > 0 && bb.getWidth() > 0;
    }

    @Override
    public void onLoadFinished(Loader<ImageBuffer> loader, ImageBuffer imageBuffer) {
        if (imageBuffer == null) {
            LogTv.e(TAG, "Cannot load image " + mAdvert.mUrl);
        } else {
            // A zero result from read is taken as a successful decode; any other result goes to
            // the parent's handling.
            int Result = mGifDecoder.read(imageBuffer.getBuffer());
            if (Result != 0) {
                super.onLoadFinished(loader, imageBuffer);
            } else {
                if (mBanner != null) {

                    final int realH = mGifDecoder.getHeight();
                    final int realW = mGifDecoder.getWidth();

                    final int h = mBanner.getHeight();
                    final int w = mBanner.getWidth();

                    // The banner counts as loaded only when both decoded dimensions exceed 10
                    // pixels.
                    if (realH > 10 && realW > 10) {
                        onBannerLoaded();
                    }

                    LogTv.d(TAG, "BannerLoaded: " + "realW" + " #" + realW + " " + "realH" + " #" + realH + " " + "w" + " #" + w + " " + "h" + " #" + h);


                    double koef1 = (double) h / realH;
                    double koef2 = (double) w / realW;
                    LogTv.d(TAG, "koef1" + " #" + koef1 + " " + "koef2" + " #" + koef2);


                    // The smaller ratio makes the image fit inside the view. For example, a
                    // 1280x720 view and a 400x300 GIF give 2.4 and 3.2, so 2.4 is used and the
                    // size is 960x720. A view not yet laid out gives zero, and the runnable then
                    // draws nothing.
                    double koef = Math.min(koef1, koef2);

                    mResH = (int) (realH * koef);
                    mResW = (int) (realW * koef);


                }

                // When the fragment is not resumed, the later onResume post starts the animation
                // instead.
                if (isResumed()) {
                    boolean started = mHandler.post(mImageSetter);
                    LogTv.d(TAG, "Start Gif - " + started);
                }

            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ImageBuffer> arg0) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        mGifDecoder.recycleFrames();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The Handler is created here, on the thread running onAttach, and every post and removal
        // afterwards uses it.
        mHandler = new Handler();
    }

    @Override
    public void onPause() {
        mHandler.removeCallbacks(mImageSetter);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mHandler.post(mImageSetter);
    }


}
