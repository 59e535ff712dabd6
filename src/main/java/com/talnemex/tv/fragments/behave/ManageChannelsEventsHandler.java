/*
 * Lets the user reorder channels and submit the new order, extending the account events handler.
 * reorderChannels keeps a copy of the pending order, which hasChanges reports. requestSaveChanges
 * shows a yes/no dialog targeting this fragment; onClick sends the stored order on yes, then hands
 * the click to the caller's listener or finishes the activity. sendChangesToServer fills the
 * account's order URL template and marks the account invalid; message broadcasts are shown through
 * the listener.
 */
package com.talnemex.tv.fragments.behave;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.talnemex.R;
import com.talnemex.app.ApplicationInit;
import com.talnemex.utils.dialogs.DialogMessage;

import java.util.ArrayList;
import java.util.List;

public class ManageChannelsEventsHandler extends AccountEventsHandler implements DialogInterface.OnClickListener {
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_UT_ORDER = "order_channels";
    private static final String INTENT_KEY_BUNDLE = "bundle";
    private static final IntentFilter IF_MESSAGE = new IntentFilter(".page_message");
    private static final IntentFilter IF_ACCOUNT = new IntentFilter(".page_account");
    private static final String UT_ORDER_CHANNELS = "$CHANNELS";
    /**
     * Null until reorderChannels is called; hasChanges reads only this.
     */
    private List<String> mChannelsOrder;
    private DialogInterface.OnClickListener mCustumListener;
    private static final String TAG = "ManageEventsHandlerFragment";

    @Override
    protected void initBroadcasts() {

        BroadcastReceiver messageReciever = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                abortBroadcast();
                Bundle data = intent.getBundleExtra(INTENT_KEY_BUNDLE);

                if (data != null) {
                    final String message = data.getString(KEY_MESSAGE);
                    mListener.showMessage(message, true);
                }
            }
        };
        // The priority is set on the static filter, so it applies to every instance that registers
        // it.
        IF_MESSAGE.setPriority(2);
        registerReciever(IF_MESSAGE, messageReciever);
    }

    public void reorderChannels(List<String> newOrder) {
        // Copied so later edits to the caller's list do not change what gets sent.
        mChannelsOrder = new ArrayList<String>(newOrder);
    }

    public void requestSaveChanges(DialogInterface.OnClickListener listener) {
        mCustumListener = listener;
        DialogMessage.Show(this,
                R.string.my_channels,
                android.R.drawable.ic_dialog_alert,
                R.string.save_channels,
                R.string.yes,
                R.string.no,
                0);
    }

    public void sendChangesToServer(List<String> order) {
        // Without account data nothing is sent and the account stays valid.
        if (mAccountData != null) {
            final String orderTemplate = mAccountData.getString(KEY_UT_ORDER);
            final StringBuilder orderReq = new StringBuilder();
            // Every id gets a trailing comma, so ["a","b"] becomes "a,b,".
            for (String ch : order) {
                orderReq.append(ch).append(",");
            }

            // Replaces every occurrence of the $CHANNELS placeholder in the account's template.
            final String url = orderTemplate.replace(UT_ORDER_CHANNELS, orderReq);
            sendUrl(url);
            ApplicationInit.setAccountInvalid();
        }
    }

    public boolean hasChanges() {
        return mChannelsOrder != null;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button sends; any other button just falls through.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            sendChangesToServer(mChannelsOrder);
        }
        // A caller's listener sees every button; without one, the activity closes after any
        // choice.
        if (mCustumListener != null) {
            mCustumListener.onClick(dialog, which);
        } else {
            getActivity().finish();
        }
    }
}
