/*
 * Callback that receives the id of a selected subscription.
 */
package com.talnemex.tv.market.ui.viewbinders;

public interface OnSubscriptionSelect {
	void onSubscriptionSelect(String subscriptionId);
}
