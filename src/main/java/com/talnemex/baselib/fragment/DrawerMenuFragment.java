/*
 * Hosts a navigation drawer inside a fragment: it inflates a main layout holding a DrawerLayout,
 * fills the drawer panel and the content area from layouts named in XML attributes, and wires an
 * ActionBarDrawerToggle to the action bar. onInflate reads the attributes before onCreateView
 * builds the views, and onStart and onConfigurationChanged keep the toggle icon in step with the
 * drawer. Static helpers find the fragment by FRAGMENT_ID in an activity's support fragment
 * manager to close the drawer, forward menu clicks, lock it or swap the drawer icon for a back
 * arrow.
 */
package com.talnemex.baselib.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.talnemex.baselib.R;
import com.talnemex.baselib.activity.ActivityUtils;

/**
 * Class that implements logic to open/close sliding menu. you can add drawer menu in your layout
 * <p/>
 * You can use static method to control drawer menu:
 * DrawerMenuFragment.hide(FragmentActivity activity) /close menu
 */
public class DrawerMenuFragment extends BaseFragment {
    /**
     * Id under which the static helpers look up this fragment, so it must be added to the activity
     * under this id or the helpers do nothing.
     */
    public static final int FRAGMENT_ID = R.id.main_activity_menu;

    /**
     * Both set in onCreateView and read directly by the static helpers; they stay null if the main
     * layout has no drawer_layout view.
     */
    public DrawerLayout mDrawerLayout;
    public ActionBarDrawerToggle mDrawerToggle;

    /* Reference to a layout resource that will be inflated into the
                     drawer*/
    private int mLayoutMenu = 0;

    /* Reference to a layout resource that will be inflated into the
                     content*/
    private int mLayoutContent = 0;

    /* Reference to a layout resource that will be inflated into the
                     main view*/
    private int mLayoutMain = R.layout.activity_menu_content;

    @Override
    public void onInflate(Activity activity, AttributeSet attrs,
                          Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

        TypedArray arr = activity.obtainStyledAttributes(attrs,
                R.styleable.DrawerMainMenu);
        try {
            // Indices 0, 1 and 2 follow the attribute order of the DrawerMainMenu styleable; a
            // missing attribute leaves 0 for menu and content, which skips their inflation, while
            // the main layout falls back to activity_menu_content.
            mLayoutMenu = arr.getResourceId(0, 0);
            mLayoutContent = arr.getResourceId(1, 0);
            mLayoutMain = arr.getResourceId(2, R.layout.activity_menu_content);
        } finally {
            arr.recycle();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container only supplies layout params; attachToRoot is false so the fragment
        // manager adds the returned view to it.
        ViewGroup view = (ViewGroup) inflater.inflate(mLayoutMain, container, false);
        if (view == null)
            return null;

        // A main layout without drawer_layout gives null here, and initDrawer then leaves
        // mDrawerToggle null, which is why later callers test both fields.
        mDrawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);

        initDrawer(mDrawerLayout);

        // Menu and content layouts are optional; each is inflated only when its attribute gave a
        // nonzero resource id.
        if (mLayoutMenu != 0) {
            initMenu(inflater, view, mLayoutMenu);
        }
        if (mLayoutContent != 0) {
            initContent(inflater, view, mLayoutContent);
        }
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mDrawerToggle != null)
            mDrawerToggle.syncState();
    }

    /**
     * Adds the menu layout as children of the main_activity_switcher panel; if the main layout
     * lacks that panel the menu is silently not shown.
     */
    private void initMenu(LayoutInflater inflater, ViewGroup container, int layout) {
        ViewGroup drawer = (ViewGroup) container.findViewById(R.id.main_activity_switcher);
        if (drawer != null) {
            inflater.inflate(layout, drawer, true);
        }
    }

    /**
     * Same as initMenu, but fills the view with id container, which holds the screen content
     * beside the drawer.
     */
    private void initContent(LayoutInflater inflater, ViewGroup container, int layout) {
        ViewGroup drawer = (ViewGroup) container.findViewById(R.id.container);
        if (drawer != null) {
            inflater.inflate(layout, drawer, true);
        }
    }

    private void initDrawer(DrawerLayout drawerLayout) {
        if (drawerLayout != null) {
            mDrawerToggle = new ActionBarDrawerToggle(
                    getActivity(),                  /* host Activity */
                    drawerLayout,         /* DrawerLayout object */
                    R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
                    R.string.open_link,  /* "open drawer" description for accessibility */
                    R.string.close  /* "close drawer" description for accessibility */
            ) {
                public void onDrawerClosed(View view) {
                    // Invalidating the options menu on close and open lets the activity rebuild
                    // its action bar items for the new drawer state.
                    ActivityCompat.invalidateOptionsMenu(getActivity());
                }

                public void onDrawerOpened(View drawerView) {
                    ActivityCompat.invalidateOptionsMenu(getActivity());
                    // Moves focus into the opened panel.
                    drawerView.requestFocus();
                }
            };
            drawerLayout.setDrawerListener(mDrawerToggle);
        }
    }

    /**
     * Closes the main_activity_switcher panel through runOnUiThread; nothing happens when there is
     * no drawer layout or no such panel.
     */
    public void close() {
        if (mDrawerLayout != null) {
            final View drawer = mDrawerLayout.findViewById(R.id.main_activity_switcher);
            if (drawer != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDrawerLayout.closeDrawer(drawer);
                    }
                });
            }
        }
    }

    public boolean handleOptionitemSelected(MenuItem item) {
        boolean result = false;
        if (mDrawerLayout != null) {
            final View drawer = mDrawerLayout.findViewById(R.id.main_activity_switcher);
            // Clicks reach the toggle only while the panel is unlocked, so after
            // setDrawerTogleEnabled(activity, false) this returns false and the activity handles
            // the home button itself.
            if (mDrawerToggle != null && mDrawerLayout.getDrawerLockMode(drawer) == DrawerLayout.LOCK_MODE_UNLOCKED) {
                result = mDrawerToggle.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    /**
     * With a drawer toggle present the up affordance always stays visible and state picks its
     * look: true hides the drawer indicator to show the back caret, false shows the drawer icon.
     * With no fragment or no toggle, state simply shows or hides the up button.
     */
    public static final void enableBackButtonInActionbar(ActionBarActivity activity, boolean state) {
        DrawerMenuFragment fr = ActivityUtils.findFragmentById(activity.getSupportFragmentManager(), FRAGMENT_ID, DrawerMenuFragment.class);

        if (fr != null && fr.mDrawerToggle != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            fr.mDrawerToggle.setDrawerIndicatorEnabled(!state);
        } else {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(state);
        }
    }

    /**
     * Null activities and activities without the fragment are ignored.
     */
    public static final void hide(FragmentActivity activity) {
        if (activity != null) {
            DrawerMenuFragment fr = ActivityUtils.findFragmentById(activity.getSupportFragmentManager(), FRAGMENT_ID, DrawerMenuFragment.class);
            if (fr != null)
                fr.close();
        }
    }

    /**
     * Returns false when no fragment is found under FRAGMENT_ID, so the caller goes on with its
     * own menu handling.
     */
    public static final boolean handleOptionItemSelected(FragmentActivity activity, MenuItem item) {
        boolean result = false;
        DrawerMenuFragment fr = ActivityUtils.findFragmentById(activity.getSupportFragmentManager(), FRAGMENT_ID, DrawerMenuFragment.class);
        if (fr != null) {
            result = fr.handleOptionitemSelected(item);
        }
        return result;
    }

    /**
     * true unlocks the drawer and false locks it closed, which also turns off the toggle's
     * handling of menu clicks in handleOptionitemSelected.
     */
    public static void setDrawerTogleEnabled(FragmentActivity activity, boolean v) {
        DrawerMenuFragment fr = ActivityUtils.findFragmentById(activity.getSupportFragmentManager(), FRAGMENT_ID, DrawerMenuFragment.class);
        if (fr != null && fr.mDrawerLayout != null) {
            if (v) {
                fr.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            } else {
                fr.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }
}
