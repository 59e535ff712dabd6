/*
 * Runs a whole search round trip under Robolectric, against the local back end that Screens
 * starts. Each query reaches the running main activity as a search intent, and the test follows
 * whatever screen that starts, or whatever dialog appears when nothing is found. The helpers hand
 * the lifecycle between the main controller and the opened screen, so they must be called in
 * pairs: opened after a search that starts a screen, then back before the next search. Suggestions
 * are read by querying the suggestion provider through the content resolver, and clearing them
 * through the settings entry is checked by an empty result.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.talnemex.app.ApplicationInit;
import com.talnemex.app.TvMainActivity2D;
import com.talnemex.app.TvSuggestionProvider;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tv.fragments.dialogs.DialogActions;
import com.talnemex.tv.market.ui.fragments.SearchPageGrid;

import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The main screen's search against the back-end's search page: one channel found opens its page,
 * several, or a video, show the market's search grid, none says so; past queries and the account's channel
 * names come back as suggestions until the settings clear them.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** Searches from the main screen, as the search box hands the query to its searchable activity. */
    private static void search(ActivityController<TvMainActivity2D> main, String query) {
        // newIntent delivers the intent to the activity that already runs, through onNewIntent,
        // rather than building a second main activity.
        main.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
    }

    /** The screen the search opened over the main screen, once its page shows the text. */
    private static ActivityController<? extends Activity> opened(ActivityController<TvMainActivity2D> main, String text) throws Exception {
        // Peek leaves the started intent queued, and the main activity is paused and stopped only
        // once it has asked for the new screen, as Android does when another activity covers it.
        assertTrue("screen opened", Screens.waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null));
        main.pause().stop();
        final ActivityController<? extends Activity> next = Screens.nextController(main.get());
        final List<String> texts = new ArrayList<>();
        // The list is emptied on every poll, so texts gathered on an earlier pass, before the page
        // finished loading, cannot satisfy the check.
        assertTrue(text + " shown", Screens.waitFor(() -> {
            texts.clear();
            Screens.collectTexts(next.get().getWindow().getDecorView(), texts);
            return texts.contains(text);
        }));
        return next;
    }

    /** Goes back from the screen to the main screen. */
    private static void back(ActivityController<? extends Activity> from, ActivityController<TvMainActivity2D> main) {
        // The steps follow back navigation: the top screen pauses, the main screen restarts and
        // resumes, and only then is the top screen stopped and destroyed.
        from.pause();
        main.restart().start().resume();
        from.stop().destroy();
    }

    /** What the search box suggests for the typed text, as the search manager asks the suggestions provider. */
    private static List<String> suggestions(String typed) {
        final List<String> found = new ArrayList<>();
        // The path is the one the search manager appends to a provider's authority when it asks
        // for suggestions.
        final Uri uri = Uri.parse("content://" + TvSuggestionProvider.getAuthority() + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        // The typed text goes in as the single selection argument under the selection " ?", the
        // form in which the search manager passes the query.
        try (Cursor cursor = InstrumentationRegistry.getInstrumentation().getTargetContext().getContentResolver()
                .query(uri, null, " ?", new String[] {typed}, null)) {
            while (cursor.moveToNext()) {
                // Only the first text column is read, which is the line the search box displays.
                found.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            }
        }
        return found;
    }

    @Test
    public void searchOpensTheChannelTheGridOrSaysNotFoundAndSuggestsPastQueries() throws Exception {
        // The back end must be up before the activity is built, because setup already sends its
        // first requests.
        Screens.startBackend();
        // The EULA is marked as accepted before setup, so setup runs with it already accepted.
        ApplicationBase.getInstance().setEulaAccepted();
        final ActivityController<TvMainActivity2D> main = Robolectric.buildActivity(TvMainActivity2D.class).setup();
        // Searches run only after the account has loaded, since the results and later the
        // suggestions come from it.
        assertTrue("account", Screens.waitFor(() -> ApplicationInit.getAccount() != null));
        search(main, "Kino");
        // "Kino" matches one channel, so its details page opens; the wait is on the page's
        // description, and the title is checked once that text shows.
        final ActivityController<? extends Activity> channel = opened(main, "Film classics of the last century.");
        assertEquals("Kino Classic", ((TextView) channel.get().findViewById(R.id.market_details_summary_title)).getText().toString());
        back(channel, main);

        search(main, "sport");
        final ActivityController<? extends Activity> grid = opened(main, "Arena Sport");
        // Finding the grid fragment under its tag separates the grid from a single channel's page,
        // which the text check alone would not.
        assertTrue(((FragmentActivity) grid.get()).getSupportFragmentManager().findFragmentByTag("marketPage") instanceof SearchPageGrid);
        back(grid, main);
        // the catalogue's videos are found too
        search(main, "tides");
        // A query that matches only a catalogue video is checked by its title text alone.
        back(opened(main, "Stars and Tides"), main);

        search(main, "weather");
        // When nothing matches, no screen opens; the not-found text arrives as the message
        // argument of a dialog fragment on the main screen.
        assertTrue("not found", Screens.waitFor(() -> Screens.dialog(main.get()) != null
                && main.get().getString(R.string.not_found).equals(Screens.dialog(main.get()).getArguments().getString(DialogActions.KEY_MESSAGE))));

        // past queries, and the channels of the account, lower-cased
        assertTrue(Screens.waitFor(() -> suggestions("ki").containsAll(List.of("kino", "kids planet"))));
        // "spo" matches only the earlier query "sport", which shows that the past query was stored
        // lower-cased.
        assertTrue(suggestions("spo").contains("sport"));

        final PreferenceActivity settings = (PreferenceActivity) Screens.drawer(main.get(), "Settings");
        final PreferenceGroup general = (PreferenceGroup) settings.findPreference("settingsGeneral");
        // The clear-history entry is found by its localized title, and every entry whose title
        // matches is clicked.
        for (int i = 0; i < general.getPreferenceCount(); i++) {
            final Preference entry = general.getPreference(i);
            if (settings.getString(R.string.clear_search_history).equals(String.valueOf(entry.getTitle()))) {
                entry.performClick(settings.getPreferenceScreen());
            }
        }
        // The wait uses an empty typed text and ends only when nothing comes back at all, neither
        // past queries nor channel names.
        assertTrue("history cleared", Screens.waitFor(() -> suggestions("").isEmpty()));
    }
}
