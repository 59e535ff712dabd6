/*
 * Robolectric tests that a page request for an address which fails, or which answers with
 * something other than XML, ends with the app's own message dialog. Both tests run the same
 * helper. It starts the back-end, marks the EULA accepted and builds the main activity. It then
 * broadcasts the page request and waits for a DialogActions fragment tagged "frDialog". Finally it
 * checks the dialog's message argument against the cannot_open_channel string.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.talnemex.app.TvMainActivity2D;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tv.fragments.dialogs.DialogActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A page the back-end fails to give, or gives as no XML, ends in the app's own message on the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FailedPageTest {

    @Test
    public void failedPageShowsTheAppsMessage() throws Exception {
        requestShowsTheAppsMessage("http://localhost:8190/missing.xml");
    }

    @Test
    public void pageThatIsNoXmlShowsTheAppsMessage() throws Exception {
        // the address answers, but with a picture where a page was asked for
        requestShowsTheAppsMessage("http://localhost:8190/preview/news24.png");
    }

    private static void requestShowsTheAppsMessage(String url) throws Exception {
        Screens.startBackend();
        // Marked before the activity is built, so the activity starts already past the EULA.
        ApplicationBase.getInstance().setEulaAccepted();
        final TvMainActivity2D main = Robolectric.buildActivity(TvMainActivity2D.class).setup().get();
        // The page request is a local broadcast with the page address under the "url" extra.
        final Intent request = new Intent(".page_send_url");
        request.putExtra("url", url);
        LocalBroadcastManager.getInstance(main).sendBroadcast(request);

        // The dialog does not appear at once, so the check waits for it rather than looking once.
        assertTrue("message shown", Screens.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("frDialog") instanceof DialogActions));
        final Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("frDialog");
        // Comparing against the string resource keeps the check independent of the locale.
        assertEquals(main.getString(R.string.cannot_open_channel), dialog.getArguments().getString(DialogActions.KEY_MESSAGE));
    }
}
