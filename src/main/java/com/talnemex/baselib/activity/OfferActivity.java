/*
 * A screen that asks the user to accept or reject an offer. EXTRA_TITLE identifies the offer and
 * EXTRA_TEXT holds its HTML message. If ApplicationBase already records the offer as accepted, or
 * there is no intent, the activity finishes at once. Otherwise button1 stores acceptance and
 * returns RESULT_OK, and any other click stores rejection and returns RESULT_CANCELED. Menu
 * selections are swallowed, and no fragments are added.
 */
package com.talnemex.baselib.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.utils.ParcelUtil;
import com.talnemex.utils.Util;

public class OfferActivity extends BaseSupportActivity implements View.OnClickListener {
    private String mOfferURL;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true; //swallow any menu item selection
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the intent's extras are read.
        ParcelUtil.setClassLoader(getClassLoader());
        final Intent intent = getIntent();

        // Read before skipOfferActivity, which checks acceptance against this id; with no intent
        // the id stays null.
        if (intent != null)
            mOfferURL = intent.getStringExtra(Intent.EXTRA_TITLE);

        if (!skipOfferActivity() && intent != null) {
            setContentView(R.layout.activity_eula);
            setTitle(R.string.app_name);
            findViewById(android.R.id.button1).setOnClickListener(this);
            findViewById(android.R.id.button2).setOnClickListener(this);
            if (intent != null) {
                final String offerMessage = intent.getStringExtra(Intent.EXTRA_TEXT);
                setOfferMessage(offerMessage);
            }
        } else {
            finish();
        }
    }

    /**
     * Subclasses can override this to change when the screen is skipped.
     */
    protected boolean skipOfferActivity() {
        return ApplicationBase.getInstance().isOfferAccepted(mOfferURL);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == android.R.id.button1) {
            // Acceptance is stored against this offer's id, while rejection is stored without any
            // id.
            ApplicationBase.getInstance().setOfferAccepted(mOfferURL);
            setResult(Activity.RESULT_OK);
        } else {
            ApplicationBase.getInstance().setOfferRejected();
            setResult(Activity.RESULT_CANCELED);
        }

        finish();
    }

    protected void setOfferMessage(String offerMessage) {

        byte[] buff;
        try {
            // The message goes to Util as UTF-8 bytes, together with the theme's primary text
            // colour and the activity background colour. A null message throws at this point, and
            // the catch leaves the web view empty.
            buff = offerMessage.getBytes("UTF-8");
            WebView webView = (WebView) findViewById(android.R.id.message);
            TypedValue value = new TypedValue();
            int[] textColorPrimaryAttr = new int[]{android.R.attr.textColorPrimaryNoDisable};
            int indexOfAttrTextSize = 0;
            TypedArray a = obtainStyledAttributes(value.data, textColorPrimaryAttr);
            // Index 0 is the only attribute requested; -1 is returned when it has no colour.
            int textColor = a.getColor(indexOfAttrTextSize, -1);
            a.recycle();
            Util.setHtmlAsText(buff, webView, textColor, getResources().getColor(R.color.activity_background));

        } catch (Throwable e) {
            //do nothing here, message will be empty
        }
    }

    @Override
    protected void addUiFragments(FragmentManager fragmentManager) {

    }

    @Override
    protected void addNoUiFragments(FragmentManager fragmentManager) {

    }
}
