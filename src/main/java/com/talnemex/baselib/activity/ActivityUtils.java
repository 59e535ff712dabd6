/*
 * Typed fragment lookups by id or by tag. Each returns the fragment cast to the requested class,
 * or null when nothing is found or the fragment is of another type, so no ClassCastException is
 * thrown.
 */
package com.talnemex.baselib.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class ActivityUtils {

    public static <T > T findFragmentById(FragmentManager fragmentManager, int id, Class<T> frClass){
        final Fragment fragment = fragmentManager.findFragmentById(id);
        if (fragment != null && frClass.isInstance(fragment))
            return frClass.cast(fragment);

        return null;
    }

    public static <T > T findFragmentByTag(FragmentManager fragmentManager, String TAG, Class<T> frClass){
        final Fragment fragment = fragmentManager.findFragmentByTag(TAG);
        if (fragment != null && frClass.isInstance(fragment))
            return frClass.cast(fragment);

        return null;
    }
}
