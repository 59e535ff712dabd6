/*
 * Handles a search request. It may first clear the search history, then saves the normalized query
 * in the recent-suggestions provider. Finally it sends either a console command built from the
 * intent or a market search URL built from the cached account's template.
 */
package com.talnemex.app.recievers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.content.SearchRecentSuggestionsProvider;
import android.text.TextUtils;

import com.talnemex.app.Analytics;
import com.talnemex.app.TvSuggestionProvider;
import com.talnemex.utils.LogTv;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Получаем интенты на формирование поискового запроса.
 * Сохраняем в TvSuggestionProvider запрос. 
 */
public class SearchQueryReciever extends BaseSendUrlReciever {
	public static final String KEY_QUERY = "query";
	public static final String KEY_CLEAR_SEARCH_HISTORY = "clearHist";
	
	private static final String TAG = "SearchReciever";
	
	private static final String SEARCH_QUERY = "$QUERY";
	/**
	 * Queries-only mode, which is why saveRecentQuery gets null as the second line.
	 */
	private static final int MODE = SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES;
	private final AccountCacher mAccount;
	
	public SearchQueryReciever (Context context, AccountCacher account) {
		super(context);
		mAccount = account;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Clearing runs first and on its own, so an intent can clear the history without carrying
		// a query.
		boolean clearHistory = intent.getBooleanExtra(KEY_CLEAR_SEARCH_HISTORY, false);
		if (clearHistory) {
			clearSearchHistory();
		}
		
		String query = intent.getStringExtra(KEY_QUERY);
		if (! TextUtils.isEmpty(query) ) {
			// Saved and searched as trimmed lowercase text, so " News " becomes "news";
			// toLowerCase uses the default locale.
			query = query.trim().toLowerCase();
			saveQueryInSuggestions(query);
			
			// а затем - либо поискать или выполнить консольную команду
			final Intent commands = ConsoleCommandsHandler.makeConsoleCommand(intent);
			// A non-null console command replaces the search; the query has already been saved
			// either way.
			if (commands != null) {
				mLocalBroadcast.sendBroadcast(commands);
			} else {
				final String url = createSearchUrl(query);
				sendUrl(url);
			}
		}
	}

	private void saveQueryInSuggestions(String query) {
		// теперь сохраним в историю запросов
		final SearchRecentSuggestions suggestion = new SearchRecentSuggestions(mContext, 
				TvSuggestionProvider.getAuthority(), 
				MODE);
		suggestion.saveRecentQuery(query, null);
	}
	
	private void clearSearchHistory() {
		SearchRecentSuggestions suggestion = new SearchRecentSuggestions(mContext, 
				TvSuggestionProvider.getAuthority(), 
				MODE);
		suggestion.clearHistory();
	}
	
	private String createSearchUrl(String query) {
		String result = null;
		
		LogTv.d(TAG, "Search query: " + query);
		Analytics.sendAction("Market", "Search", null, 0L);
		
		// The result stays null when there is no cached account or no "marketSearch" template, and
		// sendUrl then receives null.
		Bundle account = mAccount.getCachedAccount();
		if (account != null) {
			String template = account.getString("marketSearch");
			if (!TextUtils.isEmpty(template)) {
				try {
					// The query is URL-encoded as UTF-8 and replaces every "$QUERY"; for example
					// "tv news" is inserted as "tv+news".
					result = template.replace(SEARCH_QUERY, URLEncoder.encode(
							query, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}
}
