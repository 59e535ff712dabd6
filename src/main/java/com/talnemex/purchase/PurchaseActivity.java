/*
 * Runs a single purchase or restore in onCreate and then finishes, except when a posted purchase
 * reopens the market. The product id and URL come from the intent extras; the id
 * restore_subscriptions selects the restore path, and any other id is bought and then handed to
 * the helper.
 */
package com.talnemex.purchase;

import android.app.Activity;
import android.os.Bundle;

import com.android.vending.billing.PlayBilling;
import com.talnemex.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.prefs.PreferenceRestoreSubcribtions;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.TvPurshaseHelper;

import org.json.JSONException;

/**
 * Buys through Google Play the product that the purchase broadcast names (an in-app payment of the
 * market), or restores what was bought there (the settings' "restore_subscriptions"), and hands the
 * purchases to the application's purchase helper, which posts them to the server. Its intent is a
 * copy of the asking activity's, so the helper can go back to the market where the user was.
 */
public class PurchaseActivity extends Activity {
	private static final String TAG = "PurchaseActivity";
	private static final String RESTORE = "restore_subscriptions";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final TvPurshaseHelper helper = ApplicationBase.getInstance().getPurchaseHelper(this);
		final String productId = getIntent().getStringExtra(PreferenceRestoreSubcribtions.INTENT_PURCHASE_ID);
		final String purchaseUrl = getIntent().getStringExtra(PreferenceRestoreSubcribtions.INTENT_PURCHASE_URL);
		if (RESTORE.equals(productId)) {
			// The restore path shows no message here; the helper gets every purchase that billing
			// reports.
			helper.restorePurchase(PlayBilling.getPurchases());
		} else {
			try {
				final String purchase = PlayBilling.purchase(this, productId, purchaseUrl);
				// A purchase the helper posted reopens the market, with its pages loaded afresh.
				if (purchase != null && helper.savePurchase(purchase, purchaseUrl)) {
					helper.launchMarket();
					// Returning here skips the finish() below.
					return;
				}
			} catch (JSONException e) {
				LogTv.e(TAG, e);
			}
			// Reached when the purchase returned null, the helper did not save it, or its JSON
			// failed; the user is told it was not paid.
			helper.showMessage(getString(R.string.purchase_not_paid));
		}
		finish();
	}
}
