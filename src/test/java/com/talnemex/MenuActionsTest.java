/*
 * Checks that the main screen's options menu carries the four support entries, and that three of
 * them each start one outgoing activity when chosen: the app's web view for help, a view intent
 * for the mail link and a view intent for the store link. The menu titles are read once into a
 * list. After each selection the main looper is drained, so any start that was posted is recorded
 * before the next started activity is read.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import com.talnemex.app.TvMainActivity2D;
import com.talnemex.baselib.activity.WebViewActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The account's menu actions are entries of the main screen's options menu; chosen, they go out
 * as web targets: a link opens in the app's web view, one for the default browser outside the
 * app, a market link in the store.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuActionsTest {

    @Test
    public void menuActionsAreInTheOptionsMenuAndGoOutWhenChosen() throws Exception {
        // mainScreen waits until the channels list has rows, so the menu is read only after the
        // account has loaded.
        final TvMainActivity2D main = Screens.mainScreen();
        final Menu menu = shadowOf(main).getOptionsMenu();
        final List<String> names = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            names.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        // The message is the whole title list, so a failure shows what the menu did hold;
        // containsAll ignores order and any extra entries.
        assertTrue(names.toString(), names.containsAll(List.of("Help", "Write to support", "Call support", "Rate the app")));

        main.onOptionsItemSelected(item(menu, "Help"));
        // Draining the looper records a start that the selection posts instead of making at once.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes the intent, so each later check sees only the start made
        // by its own selection.
        final Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://localhost:8190/web/help.html", web.getDataString());

        main.onOptionsItemSelected(item(menu, "Write to support"));
        shadowOf(Looper.getMainLooper()).idle();
        final Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("mailto:support@talnemex.example", browser.getDataString());

        main.onOptionsItemSelected(item(menu, "Rate the app"));
        shadowOf(Looper.getMainLooper()).idle();
        final Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.talnemex", market.getDataString());
    }

    /**
     * Looks an entry up by its visible title, the only thing the test knows of it. A title that is
     * not in the menu fails the test, with that title as the message.
     */
    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError(title);
    }
}
