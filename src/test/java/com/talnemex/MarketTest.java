/*
 * Exercises the market screens against the local back-end, clicking real views and polling with
 * Screens.waitFor until asynchronous loads land. Helpers search view trees by text or by type,
 * climb from a text to the item holding a given id, and read the app's dialog message or the
 * account's channel names. openMarket keeps the market's controller in mMarket so that purchase
 * can pause and resume it. Each test starts the back-end and accepts the EULA first, and
 * afterwards billing goes back to unpaid and Screens.forgetApp runs so no state carries over
 * between tests.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.vending.billing.PlayBilling;
import com.talnemex.app.ApplicationInit;
import com.talnemex.app.TvMainActivity2D;
import com.talnemex.app.TvMarketActivity;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.prefs.ActivityPreferences;
import com.talnemex.purchase.PurchaseActivity;
import com.talnemex.tv.fragments.dialogs.DialogActions;
import com.talnemex.tv.market.items.ItemsUtils;
import com.talnemex.tv.market.items.MarketChannel;
import com.talnemex.tv.market.items.interfaces.ItemUi;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The market against the stand-in back-end: its tabs from the drawer, the promote page of the
 * channel list's market entry, channel pages with their live preview, package pages, subscribing,
 * buying through Google Play's stand-in (unpaid unless a test pays), restoring, rating, the
 * market's own back history and the console's bulk subscribe.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {
    /**
     * Controller of the market activity that openMarket opened. purchase pauses and resumes the
     * market through it, and tests use it to stop the market.
     */
    private ActivityController<? extends Activity> mMarket;

    @Before
    public void setUp() throws Exception {
        Screens.startBackend();
        ApplicationBase.getInstance().setEulaAccepted();
    }

    @After
    public void tearDown() {
        // Billing's paid flag is set through a static call and outlives the test, so it is reset
        // here. Otherwise a later test expecting a refusal would see purchases go through.
        PlayBilling.setPaid(false);
        Screens.forgetApp();
    }

    /** The view showing the text, or null. */
    private static View find(View view, String text) {
        // This is a pre-order search: the view itself is tested before its children, the first
        // match in child order wins, and only an exact whole-text match counts.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // The type test sits in the loop condition, so a leaf view ends the loop before any cast
        // to ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> texts(Activity activity) {
        final List<String> texts = new ArrayList<>();
        // The collected texts are only used with contains and containsAll, so their order and any
        // duplicates do not matter.
        Screens.collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The view of the given id in the market item (grid cell or subscription) that shows the name. */
    private static View inItem(Activity activity, String name, int id) {
        // Climbs parents from the text's view until an ancestor holds the id. If the name is
        // absent, find gives null and the loop throws NullPointerException.
        View item = find(activity.getWindow().getDecorView(), name);
        while (item.findViewById(id) == null) {
            item = (View) item.getParent();
        }
        return item.findViewById(id);
    }

    /** Opens the market tab of the given title from the main screen's drawer, until it shows the item named. */
    private TvMarketActivity openMarket(String tab, String item) throws Exception {
        // setup runs the main activity to resumed, which starts its account load, and the drawer's
        // entries appear only once that account arrives.
        final ActivityController<TvMainActivity2D> main = Robolectric.buildActivity(TvMainActivity2D.class).setup();
        final View menu = main.get().findViewById(R.id.main_activity_switcher);
        assertTrue("drawer filled", Screens.waitFor(() -> find(menu, tab) != null));
        ((View) find(menu, tab).getParent()).performClick();
        // nextController builds the activity that the main screen started. Main is then paused and
        // stopped, as it would be under a covering activity.
        mMarket = Screens.nextController(main.get());
        main.pause().stop();
        final TvMarketActivity market = (TvMarketActivity) mMarket.get();
        assertTrue("market page", Screens.waitFor(() -> find(market.getWindow().getDecorView(), item) != null));
        return market;
    }

    private static boolean shows(Activity activity, int id, String text) {
        final View view = activity.findViewById(id);
        // Returns false for a missing view or a non-TextView, so it can be polled before the
        // details page exists.
        return view instanceof TextView && text.equals(((TextView) view).getText().toString());
    }

    private static String message(TvMarketActivity market) {
        final Fragment dialog = market.getSupportFragmentManager().findFragmentByTag("frDialog");
        // Returns null when no DialogActions fragment carries the frDialog tag, which lets waits
        // compare a constant string with equals without a null check.
        return dialog instanceof DialogActions ? dialog.getArguments().getString(DialogActions.KEY_MESSAGE) : null;
    }

    private static List<String> accountChannels() {
        final List<String> names = new ArrayList<>();
        for (ItemUi channel : ApplicationInit.getAccount().<ItemUi>getParcelableArrayList("items")) {
            // Names come from the account held by ApplicationInit at the time of the call, so a
            // poll sees each fresh account as it replaces the old one.
            names.add(ItemsUtils.getName(channel));
        }
        return names;
    }

    /** Starts the purchase activity that the purchase broadcast asked for; it ends in its onCreate, and the asking activity comes back. */
    private static PurchaseActivity purchase(ActivityController<? extends Activity> asking) {
        // Idling first lets the purchase broadcast be handled so that its activity start is
        // recorded. The asking activity is paused while the purchase activity is created and
        // resumed afterwards, the lifecycle order an activity switch has.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        asking.pause();
        // Only create is run, since the purchase activity finishes within onCreate and needs no
        // further lifecycle steps.
        final PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, intent).create().get();
        asking.resume();
        return purchase;
    }

    @Test
    public void marketTabShowsAChannelsDetailsAndAddedFreeChannelShowsOnTheMainScreen() throws Exception {
        final TvMarketActivity market = openMarket("Featured", "Docu World");
        // the pager of the account's tabs, on the featured tab's items
        assertTrue(texts(market).containsAll(List.of("Featured", "All channels", "Premium", "Cinema Premiere", "All packages", "Basic")));

        // The cell's accessibility overlay is the view that takes the click opening the details.
        inItem(market, "Docu World", R.id.market_item_accesibility_overlay).performClick();
        assertTrue("details", Screens.waitFor(() -> shows(market, R.id.market_details_summary_title, "Docu World")));
        assertTrue(texts(market).contains("Documentaries on nature, history and science."));
        // the live preview: the back-end's still as the preview loader fetches it (the strip's picture is scaled down)
        assertTrue("preview", Screens.waitFor(() -> Screens.showsStill(market.findViewById(R.id.market_details_channel_preview))));
        final Button add = (Button) market.findViewById(R.id.market_buy_button);
        // A free channel's buy button reads the app's add string.
        assertEquals(market.getString(R.string.add), add.getText().toString());

        add.performClick();
        // Adding changes the account held by ApplicationInit, and the wait ends once the fetched
        // account names the channel.
        assertTrue("account", Screens.waitFor(() -> accountChannels().contains("Docu World")));
        final TvMainActivity2D main = (TvMainActivity2D) Screens.next(market);
        final AdapterView<?> channels = (AdapterView<?>) main.findViewById(R.id.channelsList);
        // The expected count is the account size plus the two market rows, with accountChannels
        // read again on every poll.
        assertTrue(Screens.waitFor(() -> channels.getAdapter() != null && channels.getAdapter().getCount() == accountChannels().size() + 2));
    }

    @Test
    public void marketEntryOfTheChannelListOpensThePromotePageWithTheFeaturedChannels() throws Exception {
        final TvMainActivity2D main = Screens.mainScreen();
        ((AdapterView<?>) main.findViewById(R.id.channelsList)).setSelection(0);
        // Selecting position 0, the list's market entry, replaces the channel preview with the
        // promote grid.
        assertTrue("promote page", Screens.waitFor(() -> main.findViewById(R.id.preview_container) != null));
        assertEquals(main.getString(R.string.market_title), main.getSupportActionBar().getTitle());
        // a tile for each channel of the featured tab's page, with the channel's live preview
        final GridView tiles = (GridView) main.findViewById(R.id.preview_container);
        // Both the adapter and the laid-out children must number two, because the tiles are read
        // through getChildAt below.
        assertTrue("featured channels", Screens.waitFor(() -> tiles.getAdapter().getCount() == 2 && tiles.getChildCount() == 2));
        final List<String> ids = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            ids.add(((MarketChannel) tiles.getAdapter().getItem(i)).mId);
            final View tile = tiles.getChildAt(i).findViewById(R.id.logo);
            assertTrue("tile " + i, Screens.waitFor(() -> Screens.showsStill(tile)));
        }
        // The tiles may come in either order, so the ids are checked with containsAll.
        assertTrue(ids.toString(), ids.containsAll(List.of("cinema", "docs")));
    }

    @Test
    public void paidPackagesAreRefusedUnpaid() throws Exception {
        final TvMarketActivity market = openMarket("Featured", "All packages");
        // paid on the operator's bill: the server answers that it is not paid
        inItem(market, "All packages", R.id.market_item_accesibility_overlay).performClick();
        assertTrue("subscriptions page", Screens.waitFor(() -> find(market.getWindow().getDecorView(), "Sport Plus") != null));
        // The buy button inside the package's own item is clicked, found by climbing from its
        // name.
        inItem(market, "Sport Plus", R.id.market_buy_button).performClick();
        assertTrue("server's message", Screens.waitFor(() -> "Sport Plus is not paid.".equals(message(market))));
        ((DialogFragment) market.getSupportFragmentManager().findFragmentByTag("frDialog")).dismiss();

        // through Google Play, which answers unpaid: nothing is posted and the app says so
        inItem(market, "Premium", R.id.market_buy_button).performClick();
        // With billing left unpaid, the purchase activity ends in onCreate and nothing reaches the
        // account.
        assertTrue(purchase(mMarket).isFinishing());
        assertTrue("not paid", Screens.waitFor(() -> market.getString(R.string.purchase_not_paid).equals(message(market))));
        assertFalse(accountChannels().contains("Cinema Premiere"));
    }

    @Test
    public void inAppPurchasePaidIsPostedAndTheMarketShowsItSubscribed() throws Exception {
        final TvMarketActivity market = openMarket("Featured", "Premium");
        // This is set before the click so that the purchase, which completes in its onCreate, sees
        // a paid result.
        PlayBilling.setPaid(true);
        inItem(market, "Premium", R.id.market_buy_button).performClick();
        final PurchaseActivity purchase = purchase(mMarket);
        // The old market is paused and stopped. The activity the purchase starts next is read as
        // reopened and has to load the subscribed state itself.
        mMarket.pause().stop();
        final Activity reopened = Screens.next(purchase);
        // Buying the Premium package brings both of its channels into the account.
        assertTrue(Screens.waitFor(() -> accountChannels().containsAll(List.of("Cinema Premiere", "Arena Sport"))));
        final String subscribed = reopened.getString(R.string.subscribed);
        assertTrue("market reloaded", Screens.waitFor(() -> find(reopened.getWindow().getDecorView(), subscribed) != null));
        assertEquals(subscribed, ((Button) inItem(reopened, "Premium", R.id.market_buy_button)).getText().toString());
    }

    @Test
    public void restoreSubscriptionsPostsGooglePlayPurchases() throws Exception {
        // bought through Google Play before, as on another device
        PlayBilling.setPaid(true);
        // A paid purchase of the premium product is recorded with billing before the app has any
        // account.
        PlayBilling.purchase(RuntimeEnvironment.getApplication(), "premium", "");
        final ActivityController<TvMainActivity2D> main = Robolectric.buildActivity(TvMainActivity2D.class).setup();
        // Restoring posts to an account, so the test waits for one before opening settings.
        assertTrue("account", Screens.waitFor(() -> ApplicationInit.getAccount() != null));
        final ActivityController<ActivityPreferences> settings = Robolectric.buildActivity(ActivityPreferences.class).setup();
        final PreferenceActivity prefs = settings.get();
        // the preference's dialog is the restore
        prefs.getPreferenceScreen().onItemClick(null, null, position(prefs, prefs.getString(R.string.restore_subscriptions)), 0);
        // The restore preference is clicked through the screen's item-click path at the position
        // found by its title. Its purchase ends in onCreate, and the restored product brings
        // Cinema Premiere into the account.
        assertTrue(purchase(settings).isFinishing());
        assertTrue(Screens.waitFor(() -> accountChannels().contains("Cinema Premiere")));
    }

    private static int position(PreferenceActivity prefs, String title) {
        // Scans the root adapter for the first Preference whose title equals the text and returns
        // -1 when none does.
        final android.widget.ListAdapter adapter = prefs.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof android.preference.Preference
                    && title.equals(String.valueOf(((android.preference.Preference) adapter.getItem(i)).getTitle()))) {
                return i;
            }
        }
        return -1;
    }

    /** The first view of the type under the given one, or null. */
    private static <T extends View> T first(View view, Class<T> type) {
        // This is the same pre-order search as find, matched with isInstance so that subclasses of
        // the type count too.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final T found = first(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void openDetails(TvMarketActivity market, String name) throws InterruptedException {
        inItem(market, name, R.id.market_item_accesibility_overlay).performClick();
        // Details are open once the summary title shows the name, which shows only polls on the
        // title view.
        assertTrue("details of " + name, Screens.waitFor(() -> shows(market, R.id.market_details_summary_title, name)));
    }

    @Test
    public void ratingSendsTheChosenRate() throws Exception {
        final TvMarketActivity market = openMarket("All channels", "News 24");
        openDetails(market, "News 24");
        // Clicking the review block opens the rate dialog fragment tagged frRate, and idling lets
        // it be shown before its dialog is read.
        market.findViewById(R.id.market_details_reviewblock_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog dialog = (AlertDialog) ((DialogFragment) market.getSupportFragmentManager().findFragmentByTag("frRate")).getDialog();
        // The first RatingBar in the dialog's view tree is set to 4, the rate expected back from
        // the server below.
        first(dialog.getWindow().getDecorView(), RatingBar.class).setRating(4);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the server keeps the rate: the channel's page gives it back as the user's
        market.onBackPressed();
        // The details view is gone once back has returned to the list, so the details can be
        // opened again and reloaded.
        assertTrue(Screens.waitFor(() -> market.findViewById(R.id.market_details_summary_title) == null));
        openDetails(market, "News 24");
        final RatingBar mine = (RatingBar) market.findViewById(R.id.market_details_reviewblock_rating);
        // This is polled because the rate comes back with the reloaded details page.
        assertTrue(Screens.waitFor(() -> mine.getRating() == 4));
    }

    @Test
    public void backWalksTheMarketHistory() throws Exception {
        final TvMarketActivity market = openMarket("Featured", "Basic");
        // The package's highlight view opens the package page, whose action bar title is the
        // subscription_details string.
        inItem(market, "Basic", R.id.market_details_subscrblock_item_highlight).performClick();
        assertTrue("package page", Screens.waitFor(() -> market.getString(R.string.subscription_details).equals(String.valueOf(market.getSupportActionBar().getTitle()))));
        // the package's channels
        assertTrue(texts(market).containsAll(List.of("News 24", "Sport One", "Kids Planet", "Music Box", "Docu World")));
        openDetails(market, "Docu World");

        // Each back pops one market page, going from details to the package and then from the
        // package to the tab. Only when no history is left does the activity finish.
        market.onBackPressed();
        assertTrue(Screens.waitFor(() -> market.getString(R.string.subscription_details).equals(String.valueOf(market.getSupportActionBar().getTitle()))
                && find(market.getWindow().getDecorView(), "Kids Planet") != null));
        market.onBackPressed();
        assertTrue(Screens.waitFor(() -> find(market.getWindow().getDecorView(), "All packages") != null));
        assertFalse(market.isFinishing());
        market.onBackPressed();
        assertTrue(market.isFinishing());
    }

    @Test
    public void consoleAddAllSubscribesTheFreeChannelsOfTheMarketPage() throws Exception {
        openMarket("All channels", "Docu World");
        // The console command goes out as a local broadcast. Docu World must join the account and
        // Cinema Premiere must not.
        final Intent command = new Intent(".console_commands");
        command.putExtra("command", "#add_all");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(command);
        assertTrue(Screens.waitFor(() -> accountChannels().contains("Docu World")));
        assertFalse(accountChannels().contains("Cinema Premiere"));
    }
}
