/*
 * Records search queries as recent suggestions under an authority equal to the app's package name,
 * which is looked up once and kept in a static field.
 */
package com.talnemex.app;

import android.content.SearchRecentSuggestionsProvider;

import com.talnemex.baselib.app.ApplicationBase;

public class TvSuggestionProvider extends SearchRecentSuggestionsProvider {
	
	private static String AUTHORITY;
	
    public final static int MODE = DATABASE_MODE_QUERIES;

    public TvSuggestionProvider() {
        setupSuggestions(getAuthority(), MODE);
    }
    
    public final static String getAuthority(){
    	// Resolved lazily on first use, so the application instance must already exist by then.
    	if( AUTHORITY == null )
    		AUTHORITY = ApplicationBase.getInstance().getPackageName();
    	return AUTHORITY;
    }
}
