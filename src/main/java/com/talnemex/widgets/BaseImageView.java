/*
 * Loads an IImage through Picasso into a view-sized bitmap and shows it, optionally with rounded
 * corners drawn through a BitmapShader, a blur step, a drop shadow or an automatic side crop.
 * setImageEntity clears the view and calls tryLoadSizedDrawable, which waits for a size (through
 * PreDrawListener) before loadFromCache builds the request and sends it to the single mTarget.
 * mTarget passes the bitmap to setBitmapInternal, directly or after an async blur, and
 * setBitmapInternal shows it. When the entity has a refresh rate above zero, setBitmapInternal
 * also posts mRefreshTask, so refreshCache reloads it every refreshRate seconds while
 * mIsRefreshing stays true. Hiding or detaching the view stops that loop, and ViewSizeController
 * can override measuring and layout.
 */
package com.talnemex.widgets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.parcelables.IImage;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class BaseImageView extends AnimatedImageView {
    private static final long MILLISECONDS_IN_SECOND = 1000L;
    /**
     * A column whose average luminance is below this counts as a possible dark border in
     * getCropRectangle.
     */
    private static final int BORDER_LUMINANCE = 25;
    /**
     * A side border found narrower than this many columns is treated as no border.
     */
    private static final int MIN_BORDER_WIDTH = 3;
    /**
     * During the border scan, any pixel whose luminance differs from the border's average by more
     * than this ends the border.
     */
    private static final int BORDER_LUMINANCE_DIFF = 15;
    private static final int BRIGHT_IMAGE_LUMINANCE = 180;

    /**
     * Separate Picasso instance, built on first use and then shared by every view that uses the
     * icon cache.
     */
    private static Picasso mIconCache;
    /**
     * Scratch rectangle shared by every instance and by the shadow transformation; each user sets
     * it right before drawing with it.
     */
    private static final RectF RECT = new RectF();
    /**
     * Both transformations hold no state, so one instance of each serves all views; their key()
     * strings tell Picasso's memory cache apart transformed from plain results.
     */
    private static final Transformation SHADOW_TRANSFORMATION = new AutoShadowTransformation();
    private static final Transformation AUTO_CROP_TRANSFORMATION = new AutoCropTransformation();

    private final Path mClipPath = new Path();
    /**
     * Draws the current bitmap with rounded corners through a BitmapShader; without a shader the
     * view draws as a plain ImageView.
     */
    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final ViewSizeController mSizeController;
    /**
     * A non-zero aspect ratio makes getUrl ask for width = height × ratio and forces center crop.
     */
    private float mCornerRadius, mImageAspectRatio;
    private int mBlurRadius;
    private boolean mUseIconCache, mUseAutoCrop, mUseShadow;
    private Drawable mEmptyStub;
    private IImage mImage;
    /**
     * Created with no Looper argument, so it posts to the thread that built the view.
     */
    private Handler mHandler = new Handler();
    /**
     * Posted by setBitmapInternal; refreshCache loads again into mTarget, which reaches
     * setBitmapInternal and reposts this task.
     */
    private Runnable mRefreshTask = new Runnable() {
        @Override
        public void run() {
            refreshCache();
        }
    };

    /**
     * One Target per view, so cancelRequest(mTarget) can cancel whatever load is pending before a
     * new one starts.
     */
    private Target mTarget = new Target() {
        @Override
        public void onPrepareLoad(android.graphics.drawable.Drawable placeHolderDrawable) {
            boolean isRefreshable = isRefreshable();
            // Do not clear content if autoupdate
            if (!isRefreshable || placeHolderDrawable != null)
                setImageDrawable(placeHolderDrawable);
        }
        // Both branches end in setBitmapInternal; the blurred one gets there later, on the main
        // thread.
        @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            if (mBlurRadius > 0)
                blurBitmapAsync(bitmap);
            else
                setBitmapInternal(bitmap);
        }
        @Override public void onBitmapFailed(android.graphics.drawable.Drawable errorDrawable) {
            // With no error drawable, the current content stays as it is.
            if (errorDrawable != null)
                setImageDrawable(errorDrawable);
        }
    };

    /**
     * True while the periodic refresh loop may run; loadFromCache and refreshCache set it only for
     * shown, refreshable images, and stopRefreshing clears it.
     */
    private boolean mIsRefreshing = false;
    /**
     * True when the bitmap in flight came from refreshCache; animateFade checks it so refreshes
     * appear without a fade.
     */
    private boolean mIsRefreshedImage = false;
    /**
     * False while a load for a new entity is pending; tryLoadSizedDrawable loads only while it is
     * false, and refreshCache runs only while it is true.
     */
    private boolean mHasDrawable = false;
    /**
     * When above zero, getUrl uses this width in place of the measured view size.
     */
    private int mPredefinedWidth = 0;

    public BaseImageView(Context context) {
        super(context);
        mIsRefreshedImage = false;
        mSizeController = new ViewSizeController(this);
    }

    public BaseImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mIsRefreshedImage = false;
        mSizeController = new ViewSizeController(this, attrs);
        
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BaseImageView, 0, 0);
        try {
            mCornerRadius = a.getDimension(R.styleable.BaseImageView_corner_radius, 0f);
            mBlurRadius = a.getInt(R.styleable.BaseImageView_blur_radius, 0);
            mUseIconCache = a.getBoolean(R.styleable.BaseImageView_use_icon_cache, false);
            mUseAutoCrop = a.getBoolean(R.styleable.BaseImageView_use_auto_crop, false);
            mUseShadow = a.getBoolean(R.styleable.BaseImageView_use_shadow, false);
            mImageAspectRatio = a.getFloat(R.styleable.BaseImageView_image_aspect_ratio, 0);
            mEmptyStub = a.getDrawable(R.styleable.BaseImageView_empty_stub);
        } finally {
            a.recycle();
        }
        
        // A src drawable set in XML is blurred once here when a blur radius is given.
        if (mBlurRadius > 0 && getDrawable() != null)
            blurDrawableAsync(getDrawable());
    }

    private ImageLoadingListener mLoadingListener;
    public interface ImageLoadingListener {
        void onImageLoaded();
    }
    public void setImageLoadingListener(ImageLoadingListener listener) {
        mLoadingListener = listener;
    }

    @Override
    public void setImageResource(@DrawableRes int resId) {
        // Clearing mImage makes isRefreshable false, so draws stop starting loads; clearing the
        // shader makes onDraw fall back to ImageView drawing.
        mImage = null;
        mBitmapPaint.setShader(null);
        super.setImageResource(resId);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        BitmapShader shader = null;
        if (bm != null && mCornerRadius > 0) {
            shader = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // Center crop into the current view size. loadFromCache already resizes to it, so this
            // only scales bitmaps that arrive in another size, e.g. from refreshCache.
            if (getWidth() > 0 && getHeight() > 0) {
                // Example: a 200×100 view and a 100×100 bitmap give scale max(2, 1) = 2, a 200×200
                // image, and a vertical offset of (100 − 200) / 2 = −50, so the middle rows show.
                final float scale = Math.max((float) getWidth() / bm.getWidth(), (float) getHeight() / bm.getHeight());
                final Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                matrix.postTranslate((getWidth() - bm.getWidth() * scale) / 2, (getHeight() - bm.getHeight() * scale) / 2);
                shader.setLocalMatrix(matrix);
            }
        }
        mBitmapPaint.setShader(shader);
        super.setImageBitmap(bm);
    }

    public void setImageEntity(IImage image) {
        // Setting an equal entity again is a no-op; null always goes through and clears the view.
        if (image != null && image.equals(mImage))
            return;
        mImage = image;
        // Drops the old bitmap and shader before anything new loads.
        setImageBitmap(null);

        if (image != null && !isImageUrlEmpty()) {
            mHasDrawable = false;
            tryLoadSizedDrawable();
        } else
        {
            // With no usable URL there is nothing to wait for, so the entity counts as loaded, any
            // refresh or pending request stops, and the stub shows if one was given.
            mHasDrawable = true;
            stopRefreshing();
            getCache().cancelRequest(mTarget);
            if (mEmptyStub != null)
                setImageDrawable(mEmptyStub);
        }
    }

    public void setPredefinedWidth(int width) {
        mPredefinedWidth = width;
    }

    public boolean isImageUrlEmpty() {
        // getUrl depends on the current size and may be empty before layout, so a 1×1 URL is also
        // asked for to learn whether the entity has any URL at all.
        return mImage == null || (TextUtils.isEmpty(getUrl()) && TextUtils.isEmpty(mImage.getImageUrl(1, 1)));
    }

    public void useIconCache(boolean useIconCache) {
        mUseIconCache = useIconCache;
    }

    @Override
    @SuppressLint("WrongCall")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A null size means the controller leaves measuring to ImageView.
        ViewSizeController.Size size = mSizeController.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (size == null)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        else
            super.onMeasure(size.getWidthMeasuredSpec(), size.getHeightMeasuredSpec());
    }

    @Override
    @SuppressLint("WrongCall")
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ViewSizeController.Layout layout = mSizeController.onLayout(changed, left, top, right, bottom);
        if (layout == null)
            super.onLayout(changed, left, top, right, bottom);
        else
            super.onLayout(changed, layout.getLeft(), layout.getTop(), layout.getRight(), layout.getBottom());
    }

    @Override
    public void requestLayout() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        // A layout pass is requested only when layout params exist and at least one side is
        // WRAP_CONTENT; with fixed or match-parent sizes, a new image cannot change the view's
        // size.
        if (lp == null || (lp.width != ViewGroup.LayoutParams.WRAP_CONTENT && lp.height != ViewGroup.LayoutParams.WRAP_CONTENT))
            return;
        super.requestLayout();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopRefreshing();
        // stopRefreshing already removed the refresh task; this also drops anything else still
        // queued on this handler.
        mHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    @Override
    @TargetApi(8)
    protected void onVisibilityChanged(android.view.View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // tryLoadSizedDrawable loads only while mHasDrawable is false, so restarting the refresh
        // of an image already shown happens in dispatchDraw.
        if (visibility == VISIBLE && isRefreshable() && !mIsRefreshing)
            tryLoadSizedDrawable();
        else if (visibility == INVISIBLE || visibility == GONE)
            stopRefreshing();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The rounded path needs a shader, which setImageBitmap makes only for a non-null bitmap
        // while the radius is positive; drawables such as placeholders and stubs draw as in
        // ImageView.
        if (mCornerRadius > 0 && mBitmapPaint.getShader() != null) {
            RECT.set(0, 0, getWidth(), getHeight());
            canvas.drawRoundRect(RECT, mCornerRadius, mCornerRadius, mBitmapPaint);
        } else
            super.onDraw(canvas);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Starts the load for a refreshable image that is not yet refreshing; once loadFromCache
        // sets mIsRefreshing (only while shown), later draws skip this.
        if (isRefreshable() && !mIsRefreshing)
            loadFromCache();
    }

    @Override
    protected void animateFade() {
        // Fades only first loads, not refreshes, and only when the view is on screen.
        if (!mIsRefreshedImage && mAnimation != null && isShown())
            startAnimation(mAnimation);
    }

    public void setBlurRadius(int blurRadius) {
        // Only redraws; the new radius applies to the next bitmap that arrives through mTarget or
        // a blur task.
        if (mBlurRadius != blurRadius) {
            mBlurRadius = blurRadius;
            postInvalidate();
        }
    }

    protected void blurDrawableAsync(Drawable drawable) {
        AsyncTask<Drawable, Void, Bitmap> blurTask = new AsyncTask<Drawable, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Drawable... params) {
                // Runs off the main thread and reads mBlurRadius at that moment; onPostExecute
                // then applies the result on the main thread.
                Bitmap bitmap = drawableToBitmap(params[0]);
                return blur(getContext(), bitmap, mBlurRadius);
            }
            @Override
            protected void onPostExecute(Bitmap result) {
                if(result != null) {
                    setBitmapInternal(result);
                }
            }
        };
        blurTask.execute(drawable);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        // A BitmapDrawable gives its own bitmap; any other drawable is drawn into a new ARGB_8888
        // bitmap at its intrinsic size, which must be positive or createBitmap throws
        // IllegalArgumentException.
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    protected void blurBitmapAsync(Bitmap bitmap) {
        AsyncTask<Bitmap, Void, Bitmap> blurTask = new AsyncTask<Bitmap, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Bitmap... params) {
                return blur(getContext(), params[0], mBlurRadius);
            }
            @Override
            protected void onPostExecute(Bitmap result) {
                if(result != null) {
                    setBitmapInternal(result);
                }
            }
        };
        blurTask.execute(bitmap);
    }

    /**
     * Returns the bitmap as given; since it is protected, a subclass can override it to blur with
     * the given radius.
     */
    protected Bitmap blur(Context context, Bitmap bitmap, int blurRadius) {
        return bitmap;
    }

    private void setBitmapInternal(Bitmap bitmap) {
        // Marking the image as loaded first lets refreshCache run from the next scheduled refresh.
        mHasDrawable = true;
        setImageBitmap(bitmap);
        if (mImage != null) {
            long refreshTime;
            mHandler.removeCallbacks(mRefreshTask);
            // Example: a refresh rate of 30 posts the next refresh after 30 × 1000 = 30000 ms; any
            // earlier post was removed just above, so only one is ever pending.
            if ((refreshTime = mImage.getRefreshRate()) > 0 && mIsRefreshing) {
                mHandler.postDelayed(mRefreshTask, refreshTime * MILLISECONDS_IN_SECOND);
            }
        }
        if (mLoadingListener != null) {
            // Called for every bitmap shown, refreshes included.
            mLoadingListener.onImageLoaded();
        }
    }

    public void loadFromCache() {
        // Without a size, the URL and resize would be wrong; tryLoadSizedDrawable's
        // PreDrawListener calls this again once the view is measured.
        if (getWidth() <= 0 || getHeight() <= 0) return;
        final boolean refreshable = isRefreshable();
        if (refreshable && !mIsRefreshing && isShown()) {
            mIsRefreshing = true;
        }

        final String url = getUrl();
        if (TextUtils.isEmpty(url)) return;

        mIsRefreshedImage = false;
        // Cancels any earlier request on this target so an older load cannot replace the new one.
        getCache().cancelRequest(mTarget);
        final RequestCreator creator = getCache().load(url).noFade();
        final String urlLC = url.toLowerCase(Locale.US);
        // Unblurred JPEGs load as RGB_565, two bytes per pixel with no alpha, and may be
        // auto-cropped; other formats, which may carry alpha, get the shadow if enabled; blurred
        // JPEGs get neither.
        if ((urlLC.endsWith(".jpeg") || urlLC.endsWith(".jpg")) && mBlurRadius == 0) {
            creator.config(Bitmap.Config.RGB_565);
            if (mUseAutoCrop)
                creator.transform(AUTO_CROP_TRANSFORMATION);
        } else if (mUseShadow) {
            creator.transform(SHADOW_TRANSFORMATION);
        }
        // Offline mode wins over the refresh policy.
        if (ApplicationBase.getInstance().isOffline())
            creator.networkPolicy(NetworkPolicy.OFFLINE);
        else if (refreshable)
            // Refreshed images change on the server, so the disk cache is not read for them.
            creator.networkPolicy(NetworkPolicy.NO_CACHE);
        // With rounding, Picasso delivers exactly the view size, so the matrix in setImageBitmap
        // gets scale 1 and offset 0.
        if (mCornerRadius > 0)
            creator.resize(getWidth(), getHeight()).centerCrop();
        creator.into(mTarget);
    }

    public void refreshCache() {
        final boolean refreshable = isRefreshable();
        if (refreshable && !mIsRefreshing && isShown()) {
            mIsRefreshing = true;
        }
        final String url = getUrl();
        // Refreshes only a shown image whose first load has finished, and only while online.
        if (!TextUtils.isEmpty(url) && isShown() && mHasDrawable && !ApplicationBase.getInstance().isOffline()) {
            mIsRefreshedImage = true;
            RequestCreator creator = getCache().load(getUrl());
            if (mBlurRadius == 0)
                creator.config(Bitmap.Config.RGB_565);
            if (ApplicationBase.getInstance().isOffline()) {
                creator.networkPolicy(NetworkPolicy.OFFLINE);
            }
            // Skipping the memory cache makes each refresh fetch again; there is no resize here,
            // so setImageBitmap's matrix fits the result.
            creator.noFade().memoryPolicy(MemoryPolicy.NO_CACHE).into(mTarget);
        }
    }

    private Picasso getCache() {
        // The icon cache and the default Picasso instance keep separate memory caches.
        return mUseIconCache ? getIconCache(getContext()) : getDefaultCache(getContext());
    }

    private static Picasso getIconCache(Context context) {
        if (mIconCache == null)
            mIconCache = new Picasso.Builder(context).build();
        return mIconCache;
    }

    private static Picasso getDefaultCache(Context context) {
        return Picasso.with(context);
    }

    private void tryLoadSizedDrawable() {
        // Acts only while a load is pending, an entity is set and the view is VISIBLE; an
        // unmeasured view defers to a PreDrawListener.
        if (!mHasDrawable && mImage != null && getVisibility() == VISIBLE) {
            int width = getWidth();
            int height = getHeight();
            if (width <= 0 || height <= 0) {
                ViewTreeObserver vto = getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.addOnPreDrawListener(new PreDrawListener(this));
                }
            } else
                loadFromCache();
        }
    }

    public void stopRefreshing() {
        mIsRefreshing = false;
        // Guards calls made while the fields are not yet set.
        if (mHandler == null || mRefreshTask == null) return;
        mHandler.removeCallbacks(mRefreshTask);
    }

    private String getUrl() {
        if (mImage == null) return null;
        final int width = BaseImageView.this.getWidth();
        final int height = BaseImageView.this.getHeight();

        final String url;
        // A predefined width wins and is passed with −1 as the height.
        if (mPredefinedWidth > 0) {
            url = mImage.getImageUrl(mPredefinedWidth, -1);
        } else if (width > 0 && height > 0) {
            ScaleType scaleType = getScaleType();
            int widthPrecise = width;
            if (mImageAspectRatio != 0) {
                scaleType = ScaleType.CENTER_CROP;
                // Example: height 100 and ratio 1.5 request a 150×100 center-cropped image
                // whatever the view's own width.
                widthPrecise = (int) (height * mImageAspectRatio);
            }
            if (scaleType == ScaleType.CENTER_CROP)
                url = mImage.getImageUrl(widthPrecise, height, ScaleType.CENTER_CROP);
            else
                url = mImage.getImageUrl(widthPrecise, height);
        } else
            url = mImage.getImageUrl();
        return url;
    }

    private boolean isRefreshable() {
        // Only entities with a positive refresh rate take part in the refresh loop.
        return mImage != null && mImage.getRefreshRate() > 0;
    }

    private static class AutoShadowTransformation implements Transformation {
        @Override public Bitmap transform(Bitmap source) {
            // Bitmaps without an alpha channel, and those whose bottom-right pixel is nearly
            // opaque, come back unchanged.
            if (source == null || !source.hasAlpha()) return source;
            int w = source.getWidth();
            int h = source.getHeight();
            int pixels[] = new int[w * h];
            source.getPixels(pixels, 0, w, 0, 0, w, h);
            // Check bitmap has transparency
            if (pixels[w * h - 1] >>> 24 > 250) return source;

            // The shadow color depends on how bright the opaque pixels are.
            final int relativeLuminance = getBitmapRelativeLuminance(pixels);
            return replaceBitmapAlphaWithShadow(source, getShadowColor(relativeLuminance));
        }
        @Override public String key() { return "autoshadow()"; }
    }

    /**
     * Averages luminance over fully opaque pixels only, in hundredths of a percent; a white pixel
     * adds (255 × 2990 + 255 × 5870 + 255 × 1140) / 100 = 25500, and dividing by 1 × 100 gives
     * 255; with no opaque pixel the result is 0.
     */
    private static int getBitmapRelativeLuminance(int[] pixels) {
        long rl = 0;
        int pix = 0;
        for (int i = pixels.length - 1; i >= 0; i--) {
            int color = pixels[i];
            if (color >>> 24 == 0xFF) { // Check nontransparent
                rl += ((((color >> 16) & 0xFF) * 2990) // 29.9% - red
                        + (((color >> 8) & 0xFF) * 5870) // 58.7% - green
                        + ((color & 0xFF) * 1140)) / 100; // 11.4% - blue
                pix++;
            }
        }
        if (pix > 0)
            rl /= (pix * 100);
        return (int) rl;
    }

    /* Find first most luminance changing line (cl & cr for columns left & right)
       With that method bitmap is scanned from edges to center and from top to bottom, so
       shadows out of bitmap dont matter, while highly luminated edges would be cropped properly */
    private static class AutoCropTransformation implements Transformation {
        /**
         * Only the left and right borders are cut, since getCropRectangle never moves the top or
         * bottom.
         */
        @Override public Bitmap transform(Bitmap source) {
            if (source == null) return source;
            int w = source.getWidth();
            int h = source.getHeight();
            int pixels[] = new int[w * h];
            source.getPixels(pixels, 0, w, 0, 0, w, h);

            int[] crop = getCropRectangle(pixels, w, h);

            int cLeft, cTop, cRight, cBottom;
            cLeft = crop[0];
            cTop = crop[1];
            cRight = crop[2];
            cBottom = crop[3];

            // No autocrop if bitmap have no crop (border) or it could cut important bitmap data
            if (cRight - cLeft == w && cBottom - cTop == h ||
                    cRight - cLeft <= w / 3 || cBottom - cTop <= h / 3) {
                // Example: with w = 90, a crop 30 wide or narrower (w / 3) is refused as too
                // risky, and so is a crop the size of the whole bitmap.
                return source;
            }

            // Example: crop 4..93 on a 100-wide bitmap gives a new 89-wide bitmap at full height.
            Bitmap result = Bitmap.createBitmap(source, cLeft, cTop, cRight - cLeft, cBottom - cTop);
            // The result is a new bitmap, so the source is recycled here.
            source.recycle();
            return result;
        }
        @Override public String key() { return "autocrop()"; }
    }


    private static int[] getCropRectangle(int[] pixels, int w, int h) {
        // Top and bottom stay at 0 and h; only columns are scanned.
        int cLeft = 0, cTop = 0, cRight = w, cBottom = h;

        // Left column
        int lineLuminance = -1;
        boolean changed = false;
        // The first column becomes the border reference if its average is below BORDER_LUMINANCE,
        // or the scan stops with cLeft = 0; later columns end the scan at the first pixel that
        // differs too much from that reference.
        FIND_LEFT: for (int i = 0; i < w && !changed; i++) {
            int avgLuminance = 0;

            for (int j = 0; j < h; j++) {
                int clr = pixels[j * w + i];
                // Luminance with weights 299, 587 and 114 out of 1000, ranging from 0 to 255.
                final int luminance = (((clr >> 16) & 0xFF) * 299 + ((clr >> 8) & 0xFF) * 587 + (clr & 0xFF) * 114) / 1000;
                avgLuminance += luminance;
                if (lineLuminance != -1) {
                    if (Math.abs(lineLuminance - luminance) > BORDER_LUMINANCE_DIFF) {
                        // Example: dark columns 0–4 with a bright pixel first in column 5 give
                        // cLeft = 4.
                        cLeft = i - 1;
                        changed = true;
                        break FIND_LEFT;
                    }
                }
            }
            avgLuminance /= h;
            if (lineLuminance == -1 && avgLuminance < BORDER_LUMINANCE) {
                lineLuminance = avgLuminance;
                cLeft = i;
            } else if (lineLuminance == -1) {
                break FIND_LEFT;
            }
        }

        // Right column
        lineLuminance = -1;
        changed = false;
        // Mirrors the left scan from the last column inward.
        RIGHT: for (int i = w - 1; i >= 0 && !changed; i--) {
            int avgLuminance = 0;

            for (int j = 0; j < h; j++) {
                int clr = pixels[j * w + i];
                final int luminance = (((clr >> 16) & 0xFF) * 299 + ((clr >> 8) & 0xFF) * 587 + (clr & 0xFF) * 114) / 1000;
                avgLuminance += luminance;
                if (lineLuminance != -1) {
                    if (Math.abs(lineLuminance - luminance) > BORDER_LUMINANCE_DIFF) {
                        // Example: w = 100, dark columns 99–95, change in column 94 gives cRight =
                        // 93.
                        cRight = i - 1;
                        changed = true;
                        break RIGHT;
                    }
                }
            }
            avgLuminance /= h;
            if (lineLuminance == -1 && avgLuminance < BORDER_LUMINANCE) {
                lineLuminance = avgLuminance;
                cRight = i;
            } else if (lineLuminance == -1) {
                break RIGHT;
            }
        }

        // Example: cLeft 2 becomes 0, and cRight 98 on w = 100 becomes 100, since 2 <
        // MIN_BORDER_WIDTH.
        if (cLeft < MIN_BORDER_WIDTH) cLeft = 0;
        if (w - cRight < MIN_BORDER_WIDTH) cRight = w;
        return new int[]{cLeft, cTop, cRight, cBottom};
    }

    private static int getShadowColor(int relativeLuminance) {
        // Average luminance above BRIGHT_IMAGE_LUMINANCE picks the first color; 180 itself picks
        // the second.
        return relativeLuminance > BRIGHT_IMAGE_LUMINANCE ? 0xAA000000 : 0xAAFFFFFF;
    }

    private static Bitmap replaceBitmapAlphaWithShadow(Bitmap source, int shadowColor) {
        Bitmap result;
        if (source != null && source.getConfig() != null) {
            int density = source.getDensity();
            // Example: density 320 gives 320 × 4 / 160 = 8, so the result is 8 px larger on each
            // axis.
            int shadowSize = density * 4 / 160; // dimension
            int w = source.getWidth() + shadowSize;
            int h = source.getHeight() + shadowSize;
            result = Bitmap.createBitmap(w, h, source.getConfig());
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            paint.setColor(shadowColor);
            RECT.set(0, 0, w, h);
            canvas.drawRect(RECT, paint);
            // Offset of half the shadow size centers the source, leaving an equal band of shadow
            // color on every side.
            canvas.drawBitmap(source, shadowSize >> 1, shadowSize >> 1, null);
            // The source is recycled because the caller receives the new bitmap.
            source.recycle();
        } else {
            // A source that is null or has no config gives null.
            result = null;
        }
        return result;
    }

    /** Listener used to get the content size before it's drawn */
    private class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
        /**
         * The view is held weakly, so a pending listener does not keep it alive.
         */
        final WeakReference<View> target;

        public PreDrawListener(View view) {
            target = new WeakReference<View>(view);
        }

        @Override
        public boolean onPreDraw() {
            // Every path returns true, so drawing always goes on.
            final View target = this.target.get();
            if (target == null) {
                return true;
            }

            final ViewTreeObserver vto = target.getViewTreeObserver();
            if (!vto.isAlive()) {
                return true;
            }

            int targetWidth = target.getMeasuredWidth();
            int targetHeight = target.getMeasuredHeight();

            // Stays registered until the view has a positive measured size.
            if (targetWidth <= 0 || targetHeight <= 0) return true;

            // Removed before loading so the load starts only once.
            vto.removeOnPreDrawListener(this);

            loadFromCache();
            return true;
        }
    }
}
