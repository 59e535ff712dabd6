/*
 * A one-shot receiver. The first broadcast that carries a "bundle" extra makes it unregister
 * itself from the local broadcast manager. If that broadcast has the account-page action, the
 * bundle's "items" are written into the search-suggestion provider on a background thread.
 */
package com.talnemex.app.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.content.SearchRecentSuggestionsProvider;
import android.support.v4.content.LocalBroadcastManager;

import com.talnemex.app.TvSuggestionProvider;
import com.talnemex.tv.market.items.interfaces.ItemBase;

import java.util.ArrayList;
import java.util.concurrent.Executors;

/** Saves channel names from the account page as recent search suggestions */
public class SearchSuggestionsCollector extends BroadcastReceiver {
    /**
     * Queries-only mode stores one line per suggestion, which is why saveRecentQuery gets null as
     * its second line.
     */
    private static final int MODE = SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES;
    private static final String ACTION_MARKET = ".page_market";
    private static final String ACTION_ACCOUNT = ".page_account";
    /**
     * Held from construction and used instead of the context passed to onReceive, both for
     * unregistering and for the suggestions store.
     */
    private final Context mContext;

    public SearchSuggestionsCollector(Context broadcastCtx) {
        mContext = broadcastCtx;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle b = intent.getParcelableExtra("bundle");
        if (b != null) {
            final String act = intent.getAction();
            // The background task gets its own Bundle object rather than the one inside the
            // intent.
            final Bundle copy = new Bundle(b);
            if (ACTION_ACCOUNT.equals(act)) {
                // A new single-thread executor for each broadcast keeps the provider writes off
                // the thread that delivers the broadcast.
                Executors.newSingleThreadExecutor().submit(new Runnable() {
                    @Override
                    public void run() {
                        handleAccount(copy);
                    }
                });
            }
            // Unregistering happens for any action once a bundle arrives. An intent without a
            // bundle leaves the receiver registered.
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(this);
        }
    }

    private void handleAccount(Bundle b) {
        final ArrayList<ItemBase> channels = b.getParcelableArrayList("items");
        final SearchRecentSuggestions suggestions = new SearchRecentSuggestions(mContext, TvSuggestionProvider.getAuthority(),
                MODE);
        for (ItemBase ch : channels) {
            // Trimming and lower-casing make " News HD " and "news hd" save as the same query,
            // "news hd".
            suggestions.saveRecentQuery(ch.getName().trim().toLowerCase(), null);
        }
    }

}
