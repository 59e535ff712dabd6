package com.talnemex.baselib.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.TypefaceManager;
import com.talnemex.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

public class ActivityAbout extends BaseSupportActivity {

    private static final String TAG = "ActivityAbout";

    private WebView mUserAgreementWebView;
    private TextView mCopyright;
    private Button mRateButton;
    private Button mUserAgreementButton;
    /**
     * Set once markup has been handed to the WebView; while it is false, each agreement tap
     * submits another download.
     */
    private boolean isEulaLoaded = false;

    @Override
    protected void addNoUiFragments(FragmentManager fragmentManager) {
    }

    @Override
    protected void addUiFragments(FragmentManager fragmentManager) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        mCopyright = (TextView) findViewById(R.id.copyright);
        TextView tvBuild = (TextView) findViewById(R.id.build);
        TextView tvVersion = (TextView) findViewById(R.id.version);
        TextView tvVersionAndBuild = (TextView) findViewById(R.id.version_and_build);
        mUserAgreementWebView = (WebView) findViewById(android.R.id.message);
        mRateButton = (Button) findViewById(R.id.rate);
        mUserAgreementButton = (Button) findViewById(R.id.legal);

        // Each label is optional in the layout, so every view is null-checked before use.
        if (tvVersion != null) {
            tvVersion.setText(getString(R.string.only_version) + " " +
                    Util.getVersionName(this));
        }
        if (tvBuild != null) {
            tvBuild.setText(getString(R.string.only_build) + " " +
                    Util.getVersionCode(this));
        }
        if (tvVersionAndBuild != null) {
            tvVersionAndBuild.setText(getString(R.string.version,
                    Util.getVersionName(this), Util.getVersionCode(this)));
        }
        if (mCopyright != null) {
            // The year comes from the device clock at creation time.
            mCopyright.setText(getString(R.string.copyright, new GregorianCalendar().get(Calendar.YEAR)));
        }

        TypefaceManager.updateTextViewTypeface(mRateButton, "sans-serif-light", Typeface.NORMAL);
        TypefaceManager.updateTextViewTypeface(mUserAgreementButton, "sans-serif-light", Typeface.NORMAL);

        if (mRateButton != null) {
            mRateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The market: scheme targets an installed store app; without one,
                    // ActivityNotFoundException leads to the web URL below.
                    Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // NO_HISTORY keeps the store screen out of the history stack once the user
                    // leaves it.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                        } catch (ActivityNotFoundException e2) {
                            // No app on this device can view the link.
                        }
                    }
                }
            });
        }

        if (mUserAgreementButton != null) {
            mUserAgreementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Without the WebView there is nowhere to show the agreement, so the tap does
                    // nothing.
                    if (mUserAgreementWebView != null) {
                        if (isEulaLoaded) {
                            switchAgreementMode(true);
                        } else {
                            // Not loaded yet: the fetch runs off the UI thread, and on success it
                            // switches the mode itself.
                            ApplicationBase.getInstance().getExecutor().submit(new OfferDownloadRunnable());
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // While the agreement is visible, Back returns to the about panel instead of leaving the
        // activity.
        if (mUserAgreementWebView.getVisibility() == View.VISIBLE)
            switchAgreementMode(false);
        else
            super.onBackPressed();
    }

    /**
     * @param show whether the user agreement is shown instead of the about panel
     */
    private void switchAgreementMode(boolean show) {
        // The two groups toggle in opposition: show=true hides the about views and reveals the
        // WebView. INVISIBLE, not GONE, keeps their layout space.
        int visibility = (!show) ? View.VISIBLE : View.INVISIBLE;
        View logoView = findViewById(R.id.logo_panel);
        if (logoView != null)
            logoView.setVisibility(visibility);
        if (mRateButton != null)
            mRateButton.setVisibility(visibility);
        if (mUserAgreementButton != null)
            mUserAgreementButton.setVisibility(visibility);
        if (mCopyright != null)
            mCopyright.setVisibility(visibility);

        visibility = (!show) ? View.INVISIBLE : View.VISIBLE;
        mUserAgreementWebView.setVisibility(visibility);
    }

    private void setLicenseAgreementMessage(byte[] markup) {
        final TypedValue typedValue = new TypedValue();
        // Reads the theme's primary text colour so the HTML text matches the app; getColor returns
        // -1, which is opaque white, when the attribute is not defined.
        int[] textSizeAttr = new int[]{android.R.attr.textColorPrimaryNoDisable};
        TypedArray a = obtainStyledAttributes(typedValue.data, textSizeAttr);
        int defaultPrimaryTextColor = a.getColor(0, -1);
        // The TypedArray must not be read after recycle.
        a.recycle();

        // The panel switches before rendering, so the WebView is shown even if rendering throws.
        switchAgreementMode(true);
        try {
            // The flag is set before rendering, so a rendering failure is never retried; later
            // taps only toggle visibility.
            isEulaLoaded = true;
            Util.setHtmlAsText(markup, mUserAgreementWebView,
                    defaultPrimaryTextColor, getResources().getColor(R.color.main_background_color));
        } catch (Throwable ignored) {
        }
    }

    private class OfferDownloadRunnable implements Runnable {
        /**
         * Captured on the UI thread when the runnable is built; an empty path selects the bundled
         * raw resource.
         */
        final String mAgreementPath;

        public OfferDownloadRunnable() {
            mAgreementPath = ApplicationBase.getInstance().getUserAgreementPath();
        }

        @Override
        public void run() {
            InputStream instream = null;
            try {
                if (TextUtils.isEmpty(mAgreementPath)) {
                    instream = getResources().openRawResource(R.raw.eula);
                } else {
                    OkUrlFactory okUrlFactory = new OkUrlFactory(new OkHttpClient());
                    URL url = new URL(mAgreementPath);
                    HttpURLConnection urlConnection = okUrlFactory.open(url);
                    // Any status other than 200 only logs. The screen stays on the about panel and
                    // isEulaLoaded stays false, so the next tap tries again.
                    if (urlConnection.getResponseCode() != 200) {
                        handleOfferError();
                        return;
                    }
                    instream = urlConnection.getInputStream();
                }
                byte buffer[] = new byte[4096];
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int readBytes;
                // Copies in 4096-byte chunks until read returns -1 at end of stream; a 10000-byte
                // body takes reads of 4096, 4096 and 1808.
                while ((readBytes = instream.read(buffer)) > 0) {
                    bos.write(buffer, 0, readBytes);
                }

                final byte[] data = bos.toByteArray();

                // View visibility and WebView content must be changed on the UI thread, so
                // rendering is posted back from the executor.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLicenseAgreementMessage(data);
                    }
                });

            } catch (Exception e) {
                // URL, network and read failures all end here and leave the screen unchanged.
                e.printStackTrace();
                handleOfferError();
            } finally {
                // Closing the stream releases the connection or the raw resource; a close error is
                // ignored because the data is already copied or the load has already failed.
                try {
                    if (instream != null) {
                        instream.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }

        private void handleOfferError() {
            // The logged path is empty when the bundled resource was the source.
            LogTv.e(TAG, "offer download error from url " + mAgreementPath);
        }
    }

}
