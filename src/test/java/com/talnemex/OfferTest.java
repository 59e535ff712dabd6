/*
 * Drives the offer flow twice against the local back-end. A sign-in as a new user makes the main
 * screen start the offer for a result, and the test builds that offer activity itself, clicks one
 * of its buttons and hands the result code back to the main screen. Rejecting must finish the main
 * screen. After the account is marked invalid, a new main screen asks again, and accepting must
 * record the offer as accepted and let the channels fill. The offer helper waits for the
 * started-for-result intent and checks the page text that the web view loaded.
 */
package com.talnemex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.talnemex.app.ApplicationInit;
import com.talnemex.app.TvMainActivity2D;
import com.talnemex.baselib.activity.OfferActivity;
import com.talnemex.baselib.app.ApplicationBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The operator's offer that the account names for a user: rejecting it closes the main screen,
 * and accepting it on the next start lets the user in.
 */
@RunWith(RobolectricTestRunner.class)
public class OfferTest {

    @Test
    public void rejectingTheOfferClosesTheAppAndAcceptingItLetsTheUserIn() throws Exception {
        Screens.startBackend();
        ApplicationBase.getInstance().setEulaAccepted();
        TvMainActivity2D main = Robolectric.buildActivity(TvMainActivity2D.class).setup().get();
        // Signing in needs the account that the main screen loads in the background, so the test
        // waits for it first.
        assertTrue("account loaded", Screens.waitFor(() -> ApplicationInit.getAccount() != null));

        Screens.submit(Screens.askSignIn(main, R.id.login), "newcomer", "welcome");
        OfferActivity offer = offer(main);
        offer.findViewById(android.R.id.button2).performClick();
        // Robolectric does not deliver a started activity's result by itself, so the offer's
        // result code is passed back to the main screen here.
        shadowOf(main).receiveResult(offer.getIntent(), shadowOf(offer).getResultCode(), null);
        assertTrue("main screen closed", main.isFinishing());

        // the next start asks again
        ApplicationInit.setAccountInvalid();
        // The controller is kept so that the new main screen can be paused and resumed around the
        // result, which a plain activity reference could not do.
        final ActivityController<TvMainActivity2D> next = Robolectric.buildActivity(TvMainActivity2D.class).setup();
        main = next.get();
        offer = offer(main);
        offer.findViewById(android.R.id.button1).performClick();
        // The offer covers the main screen on a device, so the result arrives while the main
        // screen is paused and its resume runs after it.
        next.pause();
        shadowOf(main).receiveResult(offer.getIntent(), shadowOf(offer).getResultCode(), null);
        next.resume();
        assertTrue(ApplicationBase.getInstance().isOfferAccepted("http://localhost:8190/doc/offer.html"));
        // A filled channels list shows that the main screen went on past the offer with the
        // account.
        final AdapterView<?> channels = (AdapterView<?>) main.findViewById(R.id.channelsList);
        assertTrue("channels shown", Screens.waitFor(() -> channels.getAdapter() != null && channels.getAdapter().getCount() > 0));
        assertFalse(main.isFinishing());
    }

    /** The offer page that the main screen fetched and showed. */
    private static OfferActivity offer(TvMainActivity2D main) throws InterruptedException {
        // peek leaves the intent in place; the get that follows consumes it, so later calls see
        // only newer starts.
        assertTrue("offer shown", Screens.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null));
        final Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        final OfferActivity offer = Robolectric.buildActivity(OfferActivity.class, intent).setup().get();
        // The page is loaded as data, so the check reads the last data that the shadow WebView
        // recorded.
        assertTrue(shadowOf((WebView) offer.findViewById(android.R.id.message)).getLastLoadData().data.contains("Operator offer"));
        return offer;
    }
}
