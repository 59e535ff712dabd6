/*
 * Drives one share from start to finish on a main screen that shows a programme. Two share targets
 * are registered with the package manager, and a share broadcast goes through the local broadcast
 * manager. The chooser's GridView is then found by walking the latest dialog's views. The expected
 * text is rebuilt from the on-air entry of the preview cast list. Each chooser item is then
 * clicked in turn, and the started activities are read in the order they were queued.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.talnemex.app.ApplicationInit;
import com.talnemex.app.TvMainActivity2D;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.social.ShareReciever;
import com.talnemex.tv.market.items.Cast;
import com.talnemex.tv.market.items.interfaces.ItemUi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The local ".share" of a channel: the programme on air, the share text from its template, the
 * chooser, and the app or Facebook screen the choice opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void shareOfAProgrammeOpensTheChooserWithItsText() throws Exception {
        final TvMainActivity2D main = Screens.mainScreenWithProgramme();
        for (String app : new String[] {"com.facebook.katana", "com.example.mail"}) {
            final ComponentName activity = new ComponentName(app, app + ".Share");
            // Each target needs both an activity and an ACTION_SEND filter with a wildcard data
            // type. Without either, the package manager would not offer it and the chooser would
            // hold fewer than the two items asserted below.
            shadowOf(main.getPackageManager()).addActivityIfNotPresent(activity);
            final IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addDataType("*/*");
            shadowOf(main.getPackageManager()).addIntentFilterForActivity(activity, filter);
        }
        // the channel on the screen; the share asks for its programme on air and fetches its preview
        final ItemUi channel = ApplicationInit.getAccount().<ItemUi>getParcelableArrayList("items").get(0);
        final Intent share = new Intent(ApplicationInit.INTENT_FILTER_ACTION_SHARE);
        share.putExtra(ShareReciever.KEY_CHANNEL, channel);
        // The image address is on the local back-end port 8190 and is built from the channel's id.
        share.putExtra(ShareReciever.KEY_IMAGE_URI, "http://localhost:8190/preview/" + channel.getId() + ".png");
        ApplicationBase.getInstance().getLocalBroadcastManager().sendBroadcast(share);
        final GridView[] chooser = new GridView[1];
        // The one-element array lets the lambda hand the found GridView out. The condition is
        // retried until the latest dialog contains one.
        assertTrue("chooser shown", Screens.waitFor(() -> (chooser[0] = find(ShadowDialog.getLatestDialog())) != null));
        final ListView casts = (ListView) main.findViewById(R.id.preview_cast_list);
        String onAir = null;
        for (int i = 0; i < casts.getCount(); i++) {
            final Cast cast = (Cast) casts.getItemAtPosition(i);
            // The last cast that is current at the moment of the check wins. If none is current,
            // onAir stays null and the text holds "null".
            onAir = cast.isCurrent(System.currentTimeMillis()) ? cast.mName : onAir;
        }
        final String text = "Watching '" + onAir + "' on " + channel.getName() + " #TalnemexTV";

        // another app is started with the text; Facebook goes to the app's own share screen
        assertEquals(2, chooser[0].getCount());
        // Position 1 is the mail target, which starts at once. getNextStartedActivity also takes
        // its intent off the queue, so the Facebook launch is read next.
        chooser[0].performItemClick(chooser[0], 1, 1);
        final Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals("com.example.mail", sent.getPackage());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
        // Position 0 is Facebook, and its launch is awaited. peekNextStartedActivity leaves the
        // intent in the queue for the next activity to be opened from it.
        chooser[0].performItemClick(chooser[0], 0, 0);
        assertTrue(Screens.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        assertEquals(text, shadowOf(main).peekNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        final Activity facebook = Screens.next(main);
        assertEquals("com.talnemex.sociallib.facebook.ShareActivity", facebook.getClass().getName());
        // with no Facebook session it asks the SDK's login first
        Screens.waitFor(() -> shadowOf(facebook).peekNextStartedActivity() != null);
        // The wait's result is not asserted. If nothing was started, getNextStartedActivity
        // returns null and this line throws.
        assertEquals("com.facebook.LoginActivity", shadowOf(facebook).getNextStartedActivity().getComponent().getClassName());
    }

    private static GridView find(Dialog dialog) {
        // A null dialog, as before any dialog shows, yields null, so the polling condition simply
        // retries.
        return dialog == null ? null : find(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first search that visits children before the view itself, so the first GridView in
     * child order is returned. A view that is not a group can only match itself.
     */
    private static GridView find(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final GridView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof GridView ? (GridView) view : null;
    }
}
