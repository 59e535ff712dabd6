/*
 * Routes service console commands to broadcast receivers stored in the base class's mHandlers map,
 * keyed by command name. Each receiver reads the raw command from the intent's "command" extra,
 * whose fields are separated by "#". The ad-server commands store a manual server on the account
 * proxy and then broadcast a forced account request. The others toggle debug or HLS mode, relay an
 * action, or report current values. Results are reported through showMessage, which both
 * broadcasts a message page and shows a toast.
 */
package com.talnemex.app.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.talnemex.app.Application;
import com.talnemex.app.TvApplication;
import com.talnemex.baselib.recievers.ConsoleCommandHandlerBase;

/**
 * <p/>
 * ConsoleCommandsHandler.java
 * Handles service command and do some action.
 */
public class ConsoleCommandsHandler extends ConsoleCommandHandlerBase {
    private static final String C_ADD_ALL_FREE_CHANNELS = "add_all";
    private static final String C_AD_SERVER_SET = "ad-server-set";
    private static final String C_AD_SERVER_RESET = "ad-server-reset";
    private static final String C_AD_SERVER_SHOW = "ad-server-show";
    private static final String C_HOST_SHOW = "dev-host-show";
    private static final String C_ADV_DEBUG = "adv-debug";
    private static final String C_HLS_ENABLE = "hls-enable";
    private static final String C_HLS_DISABLE = "hls-disable";
    private static final String C_HLS_DEFAULT = "hls-default";

    private static final String ACCOUNT_KEY_AD_SERVER = "ads_path";
    
    public static final String ACTION_ADD_ALL_FREE_CHANNELS = "add_all_free_ch";
    private static final String INTENT_ACTION_REQUEST_ACCOUNT = ".request_account";
    private static final String INTENT_KEY_FORCE_REDOWNLOAD = "forceDwnl";

    private final RequestAccount mReqAccount;

    public ConsoleCommandsHandler(Context ctx, ProxyRecieverAccount accProxy, AccountCacher accCacher, RequestAccount reqAccount) {
        super(ctx);
        mReqAccount = reqAccount;
        // One SetAdServer instance handles both set and reset; the two differ only in whether the
        // command carries a value field.
        mHandlers.put(C_ADD_ALL_FREE_CHANNELS, new AddAllFreeChannels());
        final SetAdServer setAdServer = new SetAdServer(accProxy);
        mHandlers.put(C_AD_SERVER_SET, setAdServer);
        mHandlers.put(C_AD_SERVER_RESET, setAdServer);
        mHandlers.put(C_AD_SERVER_SHOW, new ShowCurrentAdServer(accCacher));
        mHandlers.put(C_HOST_SHOW, new ShowCurrentHost(reqAccount));
        mHandlers.put(C_ADV_DEBUG, new SetAdvDebugMode());
        // One instance handles all three HLS commands and tells them apart by the exact command
        // text.
        SetHlsEnable setHlsEnable = new SetHlsEnable();
        mHandlers.put(C_HLS_ENABLE, setHlsEnable);
        mHandlers.put(C_HLS_DISABLE, setHlsEnable);
        mHandlers.put(C_HLS_DEFAULT, setHlsEnable);
    }

    /**
     * Manual account URLs go straight to RequestAccount here, without the forced account reload
     * that SetAdServer sends.
     */
    @Override
    protected void setAccountUrl(String url) {
        mReqAccount.setManualUrl(url);
    }

    @Override
    protected void showMessage(String message) {
        // Sent as an ordered broadcast under this handler's category, with a bundle holding the
        // message and title; the toast shows the text even when no receiver handles the page.
        final Intent i = new Intent(".page_message");
        i.addCategory(mCategory);
        final Bundle info = new Bundle();
        info.putString("message", message);
        info.putString("title", "ConsoleCommands");
        i.putExtra("bundle", info);
        mContext.sendOrderedBroadcast(i, null);
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Needs no outer state: it only relays the command as a local ACTION_ADD_ALL_FREE_CHANNELS
     * broadcast.
     */
    private static class AddAllFreeChannels extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Intent i = new Intent(ACTION_ADD_ALL_FREE_CHANNELS);
            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }
    }

    private class SetAdServer extends BroadcastReceiver {
        private final ProxyRecieverAccount mAccProxy;

        public SetAdServer(ProxyRecieverAccount accProxy) {
            mAccProxy = accProxy;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String command = intent.getStringExtra("command");
            if (!TextUtils.isEmpty(command)) {
                // The value is taken as the second-to-last "#" field. With no field before the
                // command ("#ad-server-reset") it is null, which clears the manual server.
                final String[] commandParts = command.split("#");
                String adServer = null;
                // For example, "#myhost#ad-server-set" splits into "", "myhost" and
                // "ad-server-set", so adServer is "myhost".
                if (commandParts.length > 2) {
                    adServer = commandParts[commandParts.length - 2];
                }
                setAdServer(context, adServer);
                // After a reset the message reads "new ad server: null", since a null value is
                // concatenated as text.
                showMessage("new ad server: " + adServer);
            }
        }

        /**
         * The raw value passes through checkRawUrlString before it is stored; the forced request
         * then makes the account reload with the new server.
         */
        private void setAdServer(Context ctx, String adServer) {
            mAccProxy.setManualAdServer(checkRawUrlString(adServer));
            final Intent i = new Intent(INTENT_ACTION_REQUEST_ACCOUNT);
            i.putExtra(INTENT_KEY_FORCE_REDOWNLOAD, true);
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);
        }
    }

    private class ShowCurrentAdServer extends BroadcastReceiver {
        private final AccountCacher mAccountCacher;

        public ShowCurrentAdServer(AccountCacher accCacher) {
            mAccountCacher = accCacher;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads "ads_path" from the cached account; when no account is cached, no message is
            // shown.
            final Bundle account = mAccountCacher.getCachedAccount();
            if (account != null) {
                String adServer = account.getString(ACCOUNT_KEY_AD_SERVER);
                showMessage("Ad server: " + adServer);
            }
        }
    }

    private class ShowCurrentHost extends BroadcastReceiver {
        private final RequestAccount mReqAccount;

        public ShowCurrentHost(RequestAccount reqAccount) {
            mReqAccount = reqAccount;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String url= mReqAccount.getCurrentUrl();
            showMessage("Host: " + url);
        }
    }

    private class SetAccountUrl extends BroadcastReceiver {
        private final RequestAccount mReqAccount;

        public SetAccountUrl(RequestAccount reqAccount) {
            mReqAccount = reqAccount;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String command = intent.getStringExtra("command");
            final String[] commandParts = command.split("#");
            String accountRequestUrl = null;
            if (commandParts.length > 2) {
                accountRequestUrl = commandParts[commandParts.length - 2];
            }
            setAccountUrl(context, accountRequestUrl);
            showMessage("New host: " + accountRequestUrl);
        }

        private void setAccountUrl(Context ctx, String newUrl) {
            mReqAccount.setManualUrl(checkRawUrlString(newUrl));
            final Intent i = new Intent(INTENT_ACTION_REQUEST_ACCOUNT);
            i.putExtra(INTENT_KEY_FORCE_REDOWNLOAD, true);
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(i);
        }
    }

    private class SetAdvDebugMode extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The new state is the opposite of the current one, so repeated commands switch debug
            // mode on and off.
            final boolean enableAdvDebug = !Application.getInstance().isAdvDubugEnabled();
            Application.getInstance().setAdvDubug(enableAdvDebug);
            final String message;
            if (enableAdvDebug) {
                message = "adv debug enabled";
            } else {
                message = "adv debug disabled";
            }
            showMessage(message);
        }
    }

    private class SetHlsEnable extends BroadcastReceiver {
        private static final String HLS_ENABLE = "#" +C_HLS_ENABLE;
        private static final String HLS_DISABLE = "#" + C_HLS_DISABLE;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the exact strings "#hls-enable" and "#hls-disable" match; "#hls-default", and
            // any command with extra fields, fall through to default mode.
            boolean enableHls = TextUtils.equals(HLS_ENABLE, intent.getStringExtra("command"));
            boolean disableHls = TextUtils.equals(HLS_DISABLE, intent.getStringExtra("command"));
            // 1 - enabled, 0 - disabled, -1 - default
            int mode = enableHls ? 1 : (disableHls ? 0 : -1);
            ((TvApplication) Application.getInstance()).setHls(mode);

            final String message = enableHls ? "hls enabled" : (disableHls ? "hls disabled" : "hls default");

            showMessage(message);
        }
    }
}
