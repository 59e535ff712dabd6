/*
 * Stand-in for Google Play Billing (in-app purchases through the Play Store), which no registry
 * serves and which needs the Play Store and Google's servers. It answers as for a user who has
 * not paid: a purchase is not made, and nothing was bought. Only a test's own call to setPaid
 * makes it answer paid: a purchase is then made, with the data Google Play gives an app (its
 * product, developer payload and token), and is among the purchases until setPaid(false).
 */
package com.android.vending.billing;

import android.content.Context;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlayBilling {
    private static boolean sPaid;
    private static JSONArray sPurchases = new JSONArray();

    private PlayBilling() {
    }

    /** For tests only: whether the user pays; false, the start, also forgets what was bought. */
    public static synchronized void setPaid(boolean paid) {
        sPaid = paid;
        if (!paid) {
            sPurchases = new JSONArray();
        }
    }

    /** Buys a product: the purchase's data (JSON), or null when it was not paid. */
    public static synchronized String purchase(Context context, String productId, String developerPayload) throws JSONException {
        if (!sPaid) {
            return null;
        }
        final JSONObject purchase = new JSONObject()
                .put("packageName", context.getPackageName())
                .put("productId", productId)
                .put("purchaseTime", System.currentTimeMillis())
                .put("developerPayload", developerPayload)
                .put("purchaseToken", UUID.randomUUID().toString());
        sPurchases.put(purchase);
        return purchase.toString();
    }

    /** The purchases made, as a JSON array of their data. */
    public static synchronized String getPurchases() {
        return sPurchases.toString();
    }
}
