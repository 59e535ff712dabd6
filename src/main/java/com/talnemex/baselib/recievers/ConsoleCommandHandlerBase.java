/*
 * Dispatches text console commands of the form "#command" or "#argument#command" to small handler
 * receivers. The full string arrives in the "command" extra, is split on "#", and its last part
 * picks a handler from mHandlers; each handler reads the full string again to find its argument,
 * usually the part just before the command. makeConsoleCommand turns a search query that starts
 * with "#" into such an intent. setAccountUrl and showMessage are empty here, so the host and
 * message effects show only where a subclass overrides them.
 */
package com.talnemex.baselib.recievers;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.app.ApplicationInitBase;
import com.talnemex.tv.player.PlayerUtils;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.Util;

import java.util.HashMap;
import java.util.Map;

public class ConsoleCommandHandlerBase extends BroadcastReceiver {

    protected static final String TAG = "ConsoleCommands";

    public static final String SPLIT_SYMBOL = "#";

    /**
     * The complete command string for sending the log, "#send-log".
     */
    public static final String SEND_LOG = SPLIT_SYMBOL + "send-log";
    private static final String C_SEND_LOG = "send-log";
    private static final String C_HOST_SET = "dev-host-set";
    private static final String C_HOST_DEFAULT = "dev-host-default";
    private static final String C_LOG_DISABLE = "log-disable";
    private static final String C_LOG_ENABLE = "log-enable";
    private static final String C_SET_PLAYER = "setp";
    private static final String C_DEBUG_WINDOW = "dbg";
    public static final String ACTION_ADD_ALL_FREE_CHANNELS = "add_all_free_ch";

    public static final String KEY_COMMAND = "command";

    protected final String mCategory;
    protected final Context mContext;
    /**
     * One handler instance can be registered under two keys; SetLogEnable and SetAccountUrl tell
     * the keys apart by reading the command string themselves.
     */
    protected final Map<String,BroadcastReceiver> mHandlers;

    public ConsoleCommandHandlerBase(Context ctx) {
        mContext = ctx;
        mCategory = ctx.getString(R.string.app_name);
        mHandlers = new HashMap<String, BroadcastReceiver>();

        SetLogEnable logEnable = new SetLogEnable();
        mHandlers.put(C_LOG_DISABLE, logEnable);
        mHandlers.put(C_LOG_ENABLE, logEnable);

        SetAccountUrl accountHandler = new SetAccountUrl();
        mHandlers.put(C_HOST_SET, accountHandler);
        mHandlers.put(C_HOST_DEFAULT, accountHandler);

        mHandlers.put(C_SET_PLAYER, new SetPlayerType());
        mHandlers.put(C_DEBUG_WINDOW, new ShowDebugWindow());
        mHandlers.put(C_SEND_LOG, new SendLog());
    }

    protected static String checkRawUrlString(String url) {
        if(url == null) {
            url = "";
        } else if(!url.startsWith("http")) {
            int index = url.indexOf("//");
            if(index < 0) {
                url = "http://" + url;
            } else {
                url = "http:" + url.substring(index);
            }
        }
        return url;
    }

    // the command name is the last "#"-separated part of the command string
    @Override
    public void onReceive(Context context, Intent intent) {
        String commandString = intent.getStringExtra(KEY_COMMAND);
        if(!TextUtils.isEmpty(commandString)) {
            // For "#abc#setp", split gives "", "abc" and "setp"; the leading empty part comes from
            // the opening "#". Commands with no handler are ignored.
            String[] params = commandString.split(SPLIT_SYMBOL);
            if(params.length > 0) {
                String command = params[params.length - 1];
                BroadcastReceiver reciever = mHandlers.get(command);
                if(reciever != null) {
                    // Handlers receive the context given to the constructor, not the one passed to
                    // this receive call.
                    reciever.onReceive(mContext, intent);
                }
            }
        }        
    }

    protected void setAccountUrl(String newUrl) {}
    protected void showMessage(String msg) {}

    /**
     * Returns the same intent, changed to action ".console_commands" with the query copied into
     * the "command" extra, when the query starts with "#"; otherwise returns null. The query extra
     * must be present, since startsWith is called on it directly.
     */
    public static final Intent makeConsoleCommand(Intent consoleIntent) {
        if(consoleIntent != null) {
            String commandString = consoleIntent.getStringExtra(SearchManager.QUERY);
            if(commandString.startsWith(SPLIT_SYMBOL)) {
                consoleIntent.setAction(".console_commands");
                consoleIntent.putExtra(ConsoleCommandHandlerBase.KEY_COMMAND, commandString);
                return consoleIntent;
            }
        }
        return null;
    }

    private class SetAccountUrl extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // "#abc#dev-host-set" splits into three parts, so newHost is "abc";
            // "#dev-host-default" gives two parts, so newHost stays null and null is passed to
            // setAccountUrl.
            String[] params = intent.getStringExtra(KEY_COMMAND).split(SPLIT_SYMBOL);
            String newHost = null;
            if(params.length > 2) {
                newHost = params[params.length - 2];
            }
            setAccountUrl(newHost);
            showMessage("New host: " + newHost);
        }
    }

    /**
     * Passes the request on as a local broadcast of INTENT_FILTER_SEND_LOG; the receiver of that
     * broadcast does the sending.
     */
    private class SendLog extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ApplicationBase.getInstance().getLocalBroadcastManager()
                    .sendBroadcast(new Intent(ApplicationInitBase.INTENT_FILTER_SEND_LOG));
        }
    }

    private class SetLogEnable extends BroadcastReceiver {
        private static final String LOG_ENABLE = SPLIT_SYMBOL + C_LOG_ENABLE;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the exact string "#log-enable" turns logging on; "#log-disable" and any other
            // string routed here turn it off.
            boolean enable = TextUtils.equals(LOG_ENABLE, intent.getStringExtra(KEY_COMMAND));
            LogTv.setLogEnable(enable);
            showMessage(enable ? "log enabled" : "log disabled");
        }
    }

    private class SetPlayerType extends BroadcastReceiver {
        private static final int DEF_PLAYER_TYPE = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            String commandString = intent.getStringExtra(KEY_COMMAND);
            if(!TextUtils.isEmpty(commandString)) {
                String[] params = commandString.split(SPLIT_SYMBOL);
                int mPlayerType = DEF_PLAYER_TYPE;
                // "#2#setp" gives "", "2" and "setp", so type 2 is chosen. With just "#setp", the
                // part parsed is the empty one before the command, and the result is left to
                // Util.ParseInt with its fallback of 0.
                if(params.length >= 2) {
                    mPlayerType = Util.ParseInt(params[params.length - 2], DEF_PLAYER_TYPE);
                }
                PlayerUtils.setPlayerType(mPlayerType);
                showMessage("Player: " + String.valueOf(mPlayerType));
            }
        }
    }

    /**
     * Asks the application instance to show its debug window; the command takes no argument.
     */
    private class ShowDebugWindow extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ApplicationBase.getInstance().showDebugWindow();
        }
    }
}
