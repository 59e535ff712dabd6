/*
 * Subclasses supply the layout, which must contain R.id.main_activity_switcher for the menu
 * fragment. The three headless handlers are added in one transaction and found again by tag. The
 * menu actions and the market call look up the account handler each time and do nothing without
 * it. Search is added to the options menu as a collapsible action view before the base class adds
 * its own items.
 */
package com.talnemex.app;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.talnemex.R;
import com.talnemex.baselib.activity.BaseSearchableSupportActivity;
import com.talnemex.baselib.fragment.DrawerMenuFragment;
import com.talnemex.tv.fragments.behave.AccountEventsHandler;
import com.talnemex.tv.fragments.behave.CalendarEvents;
import com.talnemex.tv.fragments.behave.PreviewLoader;
import com.talnemex.tv.market.ui.fragments.AccountChannelsListFragment;
import com.talnemex.tv.market.ui.fragments.CastsForDatesFragment;
import com.talnemex.tv.market.ui.fragments.MainMenuFragment;

/**
 * Main screen base: adds the drawer menu and the account, preview and calendar handlers, offers
 * search in the action bar and passes login, logout and market calls to the account handler.
 */
public abstract class TvMainActivityBase extends BaseSearchableSupportActivity implements
        AccountEventsHandler.OnAccountEventsListener,
        PreviewLoader.OnNewPreviewListener,
        CastsForDatesFragment.OnCalendarEventLitener,
        AccountChannelsListFragment.OnMarketCallListener {

    /**
     * Protected, so subclasses can find these fragments under the same tags.
     */
    protected static final String FR_TAG_ACCOUNT_HANDLER = "accounthandler";
    protected static final String FR_TAG_PREVIEW_LOADER = "previewLoader";
    protected static final String FR_TAG_CALENDAR_EVENTS = "calendarEvents";
    protected static final String FR_TAG_MAIN_MENU = "mainMenu";

    @Override
    protected void addUiFragments(FragmentManager manager) {
        manager.beginTransaction()
                .add(R.id.main_activity_switcher, new MainMenuFragment(), FR_TAG_MAIN_MENU)
                .commit();
    }

    @Override
    protected void addNoUiFragments(FragmentManager manager) {
        // All three handlers are committed in a single transaction, so they are attached together.
        manager.beginTransaction()
                .add(new AccountEventsHandler(), FR_TAG_ACCOUNT_HANDLER)
                .add(new PreviewLoader(), FR_TAG_PREVIEW_LOADER)
                .add(new CalendarEvents(), FR_TAG_CALENDAR_EVENTS)
                .commit();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The drawer fragment exists once the layout is set; the home button opens it.
        DrawerMenuFragment.enableBackButtonInActionbar(this, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuItem search = menu.add(Menu.NONE, R.id.menu_search, Menu.NONE, android.R.string.search_go);
        // The action bar's themed context gives the search view the bar's styling rather than the
        // activity's.
        MenuItemCompat.setActionView(search, new SearchView(getSupportActionBar().getThemedContext()));
        // Shown when there is room, and collapsed to its icon until the user expands it.
        MenuItemCompat.setShowAsAction(search, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM
                | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final AccountEventsHandler handler = findFragmentByTag(FR_TAG_ACCOUNT_HANDLER, AccountEventsHandler.class);
        // Login and logout are handled here only when the account handler exists; otherwise the
        // item goes on to the base class.
        if (handler != null && item.getItemId() == R.id.login) {
            handler.login();
            return true;
        }
        if (handler != null && item.getItemId() == R.id.logout) {
            handler.logout();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMarketCall() {
        final AccountEventsHandler handler = findFragmentByTag(FR_TAG_ACCOUNT_HANDLER, AccountEventsHandler.class);
        if (handler != null)
            handler.launchMarket();
    }
}
