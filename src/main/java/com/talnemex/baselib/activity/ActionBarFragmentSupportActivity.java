/*
 * A base activity that adds action-bar behaviour to ActionBarActivity. When the options menu is
 * created, it first lets an optional handler add items, then sets up a search item and restores
 * the refresh spinner. It also switches the action-bar icon depending on whether a visible title
 * is set. The refreshing flag survives menu rebuilds: the one-argument setter records it and
 * invalidates the menu, and onCreateOptionsMenu applies it to the new menu. The handler is held
 * only weakly, so the caller must keep its own reference for it to go on being called.
 */
package com.talnemex.baselib.activity;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.talnemex.baselib.R;
import com.talnemex.utils.ApiHelper;
import com.talnemex.utils.OnOptionsItemsHandler;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

abstract public class ActionBarFragmentSupportActivity extends ActionBarActivity {
    /**
     * The spinner that replaces the refresh item while refreshing; it belongs to a single menu's
     * item.
     */
    private View mRefreshIndeterminateProgressView = null;
    private boolean mIsRefreshing = false;
    /**
     * Starts as an empty reference, so get() returns null until a handler is set; after that the
     * reference is weak.
     */
    private Reference<OnOptionsItemsHandler> mOptionsItemsHandler = new SoftReference<OnOptionsItemsHandler>(null);
    /**
     * The last menu passed to onCreateOptionsMenu, kept for subclasses to look up items.
     */
    protected Menu mOptionsMenu;

    public ActionBarFragmentSupportActivity setOnOptionsItemsHandler(OnOptionsItemsHandler value) {
        mOptionsItemsHandler = new WeakReference<OnOptionsItemsHandler>(value);
        return this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The handler runs before the lookups below, so items it adds are found by them.
        dispatchOnOptionItemHandler(menu);

        mOptionsMenu = menu;

        final MenuItem sItem = menu.findItem(R.id.menu_search);
        if (sItem != null) {
            handleSearchView(sItem);
        }

        // The old spinner belonged to the previous menu, so a fresh one is inflated for this menu
        // if a refresh is in progress.
        mRefreshIndeterminateProgressView = null;
        if (mIsRefreshing)
            setRefreshActionItemState(menu, true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void setTitle(CharSequence title) {
        // The icon is chosen from the title before the title is applied; a title of "  " counts as
        // empty and selects the no-title icon.
        updateActionbarIcon(!isEmptyString(title));

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(title);
        } else {
            super.setTitle(title);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void invalidateOptionsMenu() {
        // Uses the framework call where ApiHelper reports that it exists, and the support-library
        // one otherwise.
        if (ApiHelper.HAS_INVALIDATE_OPTIONS_MENU) {
            super.invalidateOptionsMenu();
        } else {
            supportInvalidateOptionsMenu();
        }
    }

    private boolean isEmptyString(CharSequence title) {
        // Trimming catches titles made only of spaces, which TextUtils.isEmpty alone lets through.
        return TextUtils.isEmpty(title) || title.toString().trim().length() == 0;
    }

    public void setRefreshActionItemState(boolean refreshing) {
        // Does nothing when the state is unchanged, which avoids a needless menu rebuild. A new
        // state reaches the menu when onCreateOptionsMenu runs after the invalidation.
        if (mIsRefreshing == refreshing)
            return;

        mIsRefreshing = refreshing;

        supportInvalidateOptionsMenu();
    }

    /**
     * The parameter shadows the mOptionsMenu field. When the menu passed in is null, only the flag
     * is recorded.
     */
    public void setRefreshActionItemState(Menu mOptionsMenu, boolean refreshing) {
        mIsRefreshing = refreshing;

        if (mOptionsMenu != null) {
            final MenuItem refreshItem = mOptionsMenu.findItem(R.id.menu_refresh);
            if (refreshItem != null) {
                if (refreshing) {
                    if (mRefreshIndeterminateProgressView == null) {
                        LayoutInflater inflater = getLayoutInflater();
                        mRefreshIndeterminateProgressView = inflater.inflate(R.layout.actionbar_indeterminate_progress, null);
                        // The item is made visible only when the spinner is first inflated for
                        // this menu. Clearing the action view later does not hide it.
                        refreshItem.setVisible(true);
                    }
                    MenuItemCompat.setActionView(refreshItem, mRefreshIndeterminateProgressView);
                } else {
                    MenuItemCompat.setActionView(refreshItem, null);
                }
            }
        }
    }

    private void updateActionbarIcon(boolean hasTitle) {
        // Reads two icon attributes from the ActionBarBackground style: index 0 is the icon used
        // with a title, index 1 the icon used without one, and 0 means the attribute is unset.
        final TypedArray styled = getTheme().obtainStyledAttributes(R.style.ActionBarBackground, new int[]{
                R.attr.actionbarCompatTitleIcon, R.attr.actionbarCompatNoTitleIcon
        });
        final int resourceId;
        if (hasTitle) {
            resourceId = styled.getResourceId(0, 0);
        } else {
            resourceId = styled.getResourceId(1, 0);
        }

        // An unset attribute leaves the current icon in place.
        if (resourceId != 0) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
                actionBar.setIcon(resourceId);
        }
    }

    @SuppressLint("NewApi")
    private void handleSearchView(MenuItem item) {
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        if (searchView != null) {
            // Expanding the search always shows the with-title icon. Collapsing recomputes the
            // icon from the current title, as setTitle does. Returning true lets both expanding
            // and collapsing go ahead.
            MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    updateActionbarIcon(true);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    final ActionBar ab = getSupportActionBar();
                    final CharSequence title;
                    if (ab != null) {
                        title = ab.getTitle();
                    } else {
                        title = getTitle();
                    }

                    updateActionbarIcon(!isEmptyString(title));
                    return true;
                }
            });

            final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            // Searchable info is attached only when ApiHelper reports support and the system
            // returns info for this activity; otherwise the view is left as inflated.
            if (searchManager != null && ApiHelper.HAS_SEARCHABLE_INFO) {
                final SearchableInfo searchInfo = searchManager.getSearchableInfo(getComponentName());
                if (searchInfo != null) {
                    searchView.setSearchableInfo(searchInfo);
                }
            }
        }
    }

    private void dispatchOnOptionItemHandler(Menu menu) {
        // Null before any handler is set, and also after a weakly held handler has been collected.
        OnOptionsItemsHandler handler = mOptionsItemsHandler.get();
        if (handler != null) {
            handler.onCreateOptionsMenu(menu);
        }
    }

}
