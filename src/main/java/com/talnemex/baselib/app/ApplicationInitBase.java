/*
 * Runs the subclass's init hook with the typed application singleton whenever this receiver gets a
 * broadcast. The string constants are action suffixes. The helpers build priority-ordered
 * IntentFilters and register receivers on a TvLocalBroadcastManager.
 */
package com.talnemex.baselib.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talnemex.utils.TvLocalBroadcastManager;

public abstract class ApplicationInitBase<T extends ApplicationBase> extends BroadcastReceiver {
    public static final String INTENT_FILTER_CONSOLE_COMMANDS_HANDLER = ".console_commands";
    public static final String INTENT_FILTER_SEND_URL = ".page_send_url";
    public static final String INTENT_FILTER_CUSTOM_SHARE = ".custom_share";

    public static final String INTENT_FILTER_SEND_LOG = ".handle_send_log";
    public static final String INTENT_FILTER_ACTION = ".handle_action";
    public static final String INTENT_FILTER_USER_AUTH_RESULT = ".handle_user_auth_result";
    public static final String INTENT_FILTER_WEB_TARGET_HANDLER = ".handle_web_target";

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The intent's contents are ignored, so each delivered broadcast runs init again.
        final T app = ApplicationBase.getTypedInstance();
        init(app);
    }

    protected abstract void init(T application);

    /**
     * With no action names, the filter matches no action. A call with exactly one String resolves
     * to the fixed-arity overload below rather than to this one.
     */
    protected IntentFilter buildIntentFilter(int priority, String... params) {
        final IntentFilter filter = new IntentFilter();
        filter.setPriority(priority);
        for (String actionName : params) {
            filter.addAction(actionName);
        }
        return filter;
    }

    protected IntentFilter buildIntentFilter(int priority, String action) {
        final IntentFilter filter = new IntentFilter();
        filter.setPriority(priority);
        filter.addAction(action);
        return filter;
    }

    /**
     * Registers the receiver for one action name at the given priority, using the single-action
     * filter builder.
     */
    protected void registerReciever(TvLocalBroadcastManager manager, BroadcastReceiver reciever, int priority, String intentFilterName) {
        final IntentFilter filter = buildIntentFilter(priority, intentFilterName);
        filter.setPriority(priority);
        manager.registerReceiver(reciever, filter);
    }
}
