/*
 * Base receiver for push messages that carry a "message" extra: it shows the text in an alert, may
 * play the notification sound, and runs an attached action (open a URL, switch channel, open a
 * market link, send analytics). Subclasses supply account readiness and the actions; until
 * initDataFromAccount returns true, showDialog reposts itself with a doubling delay. The
 * push_action_without_dialog resource decides whether actions run at once or wait for the positive
 * button. mExtras holds the message being handled and mC2DExtra the pending action until doAction
 * clears it.
 */
package com.talnemex.baselib.recievers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.BaseSupportActivity;
import com.talnemex.utils.dialogs.DialogProgress;

public abstract class BasePushMessageReceiver extends BaseReciever implements DialogInterface.OnClickListener {

    public static final String INTENT_FILTER_PUSH_RECEIVED = ".push_received";

    public static final String KEY_INTENT_PUSH = "app_push_bundle";

    protected static final String KEY_SOUND = "sound";
    protected static final String KEY_ACTION_TITLE = "action_key";
    protected static final String KEY_MESSAGE = "message";
    protected static final String KEY_BROWSER_NAME = "name";
    protected static final String KEY_BROWSER_URL = "url";
    protected static final String KEY_BROWSER_TYPE = "default_browser";
    protected static final String KEY_CHANNEL_SWITCH = "channel_id";
    protected static final String KEY_MARKET_URL = "mt";
    protected static final String KEY_ANALYTICS_ID = "id";

    /**
     * Starting retry delay in milliseconds; it is doubled before the first retry, so retries come
     * after 2000, 4000, 8000 ms and so on.
     */
    protected static final int DEFAULT_WAIT_TIME = 1000;

    /**
     * Inverse of the push_action_without_dialog resource flag, set whenever a context is supplied.
     */
    protected boolean isNeedToShowDialog;

    protected Context mContext;
    /**
     * Extras of a message with a pending action; set when hasActions holds and set back to null
     * once doAction runs.
     */
    protected Bundle mC2DExtra;
    protected String mChannelPathURL;
    protected String mPushStatsURL;
    protected String mPushResourceURL;

    protected Bundle mExtras;

    /**
     * Current retry delay; this class only ever doubles it and never resets it, so it keeps
     * growing across messages handled by one instance.
     */
    private int mWaitTime = DEFAULT_WAIT_TIME;

    /**
     * Handler bound to the looper of the thread that creates the receiver; delayed retries run
     * there.
     */
    protected Handler mWaitHandler = new Handler();

    /**
     * With this constructor mContext stays null until setContext is called, and showDialog uses
     * mContext rather than the context passed to onReceive.
     */
    public BasePushMessageReceiver() {}

    public BasePushMessageReceiver(Context context) {
        mContext = context;
        isNeedToShowDialog = !context.getResources().getBoolean(R.bool.push_action_without_dialog);
    }

    public void setContext(Context context) {
        mContext = context;
        isNeedToShowDialog = !context.getResources().getBoolean(R.bool.push_action_without_dialog);
    }
    
    /**
     * Feeds an intent through onReceive using the stored context, without going through broadcast
     * delivery.
     */
    public void receiveIntent(Intent intent) { 
        onReceive(mContext, intent);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Only intents with a non-null "message" extra are handled; others are ignored.
        mExtras = intent.getExtras();
        if(null != mExtras) {
            String message = mExtras.getString(KEY_MESSAGE);
            if(null != message) {
                showDialog();
            }
        }
    }

    private void showDialog() {
        if (!initDataFromAccount()) {
            // account data not ready yet, retry later with a doubled delay
            mWaitHandler.postDelayed(showDialogRunnable, mWaitTime *= 2);
        } else {
            String message = mExtras.getString(KEY_MESSAGE);
            if(null != message) {
                final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mContext);
                dlgBuilder.setMessage(message)
                        .setTitle(R.string.app_name)
                        .setIcon(android.R.drawable.ic_dialog_info);
                // Optional custom label for the dialog's button.
                String actionKey = mExtras.getString(KEY_ACTION_TITLE);

                // With an action, the positive button (custom label or OK) leads to onClick and
                // doAction, and Cancel just dismisses.
                if (hasActions(mExtras)) {
                    mC2DExtra = mExtras;
                    // In no-dialog mode the broadcast is aborted and the action runs at once; the
                    // dialog and sound are skipped.
                    if (!isNeedToShowDialog){
                        if(isOrderedBroadcast()){
                            abortBroadcast();
                        }
                        doAction(); // perform the action without asking
                        return;
                    }
                    if (null == actionKey){
                        dlgBuilder.setPositiveButton(android.R.string.ok, this);
                    } else {
                        dlgBuilder.setPositiveButton(actionKey, this);
                    }
                    dlgBuilder.setNegativeButton(android.R.string.cancel, null);
                } else {
                    // Without an action only a dismiss button is added, and it is the negative
                    // button, so pressing it never reaches onClick.
                    if(actionKey == null) {
                        dlgBuilder.setNegativeButton(android.R.string.ok, null);
                    } else {
                        dlgBuilder.setNegativeButton(actionKey, null);
                    }
                }
                // With dialogs turned off and no action, nothing is shown, but an ordered
                // broadcast is still aborted below.
                if (isNeedToShowDialog){
                    AlertDialog dialog = dlgBuilder.create();
                    dialog.show();
                    if(mExtras.getBoolean(KEY_SOUND)) {
                        Ringtone beep = RingtoneManager.getRingtone(mContext, Settings.System.DEFAULT_NOTIFICATION_URI);
                        if(null != beep) {
                            beep.play();
                        }
                    }
                }
                // Aborting an ordered broadcast keeps lower-priority receivers from handling the
                // same push.
                if(isOrderedBroadcast()){
                    abortBroadcast();
                }
            }
        }
    }

    /**
     * Retry task posted by showDialog; a retry re-reads mExtras, so a newer message received in
     * the meantime replaces the one being retried.
     */
    private final Runnable showDialogRunnable = new Runnable() {

        @Override
        public void run() {
            showDialog();
        }
    };

    public abstract boolean initDataFromAccount();

    public abstract void sendPushAnalytics(String pushId);

    public abstract void switchChannel(String channelId);

    public abstract void openURL(Bundle b);

    /**
     * An action exists when any of the url, channel_id or mt extras is non-empty; an analytics id
     * alone does not count.
     */
    public boolean hasActions(Bundle extra) {
        return !TextUtils.isEmpty(extra.getString(KEY_BROWSER_URL)) ||
                !TextUtils.isEmpty(extra.getString(KEY_CHANNEL_SWITCH)) ||
                !TextUtils.isEmpty(extra.getString(KEY_MARKET_URL))
                ;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // mC2DExtra is null after the action has run, so further clicks do not repeat it.
        if (mC2DExtra != null) {
            doAction();
        }
    }

    private void doAction() {
        String url = mC2DExtra.getString(KEY_BROWSER_URL);
        // A URL takes precedence: when present only openURL runs, and the channel switch, market
        // link and analytics are all skipped.
        if(!TextUtils.isEmpty(url)) {
            openURL(mC2DExtra);
            mC2DExtra = null;
        } else {
            String channelId = mC2DExtra.getString(KEY_CHANNEL_SWITCH);
            if(!TextUtils.isEmpty(channelId)) {
                switchChannel(channelId);
            }
            String marketId = mC2DExtra.getString(KEY_MARKET_URL);
            if(!TextUtils.isEmpty(marketId)) {
                // Substitutes the market id for the "$ID" placeholder in mPushResourceURL.
                openMarket(marketId, mPushResourceURL, "$ID");
            }
            String analyticsId = mC2DExtra.getString(KEY_ANALYTICS_ID);
            if(!TextUtils.isEmpty(analyticsId)) {
                sendPushAnalytics(analyticsId);
            }
            mC2DExtra = null;
        }
    }
    
    /**
     * For example, resRef "x/$ID" with pattern "$ID" and id "abc" gives "x/abc"; an empty resRef
     * or an empty result opens nothing.
     */
    protected void openMarket(String id, String resRef, String pattern) {
        if(!TextUtils.isEmpty(resRef)) {
            String link = TextUtils.replace(resRef, new String[]{pattern}, new String[]{id}).toString();
            if(!TextUtils.isEmpty(link)) {
                openMarketURL(link);
            }
        }
    }
    
    public abstract void openMarketURL(String url);

    /**
     * Shows the progress dialog only when mContext is a BaseSupportActivity; otherwise nothing
     * happens.
     */
    protected void showProgressDialog() {
        if(mContext instanceof BaseSupportActivity){
            ((BaseSupportActivity)mContext).showDialog(DialogProgress.newInstance());
        }        
    }
}
