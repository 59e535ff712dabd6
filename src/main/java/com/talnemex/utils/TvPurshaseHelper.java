/*
 * Host callbacks for purchases: save (optionally with token), restore, show a message, open the
 * market.
 */
package com.talnemex.utils;

public interface TvPurshaseHelper {
    public boolean savePurchase(String purchaseID, String token);
    public boolean savePurchase(String purchaseID);
    public void restorePurchase(String purchaseID);
    public void showMessage(String msg);
    public void launchMarket();
}
