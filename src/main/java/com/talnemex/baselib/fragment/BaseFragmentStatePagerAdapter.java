/*
 * Pager adapter that records every fragment its subclass creates through getItemCompat, so callers
 * can later walk those fragments once and forget them. The iterator fits
 * BaseLibUiFragment.dispatchOnDetach, which takes any Iterable of fragments. saveState returns
 * null, so the adapter keeps no page state across restores.
 */
package com.talnemex.baselib.fragment;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class BaseFragmentStatePagerAdapter extends FragmentStatePagerAdapter implements Iterable<Fragment>{

    private final Set<Fragment> mCreatedFragmnents;
    
    public BaseFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
        mCreatedFragmnents = new HashSet<Fragment>();
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public Fragment getItem(int position) {
            Fragment second = getItemCompat(position);
            // The set holds each fragment once, even if the same instance comes back for several
            // positions.
            mCreatedFragmnents.add(second);
            return second;
    }

    // Returns a snapshot of the fragments created so far and forgets them.
    @Override
    public Iterator<Fragment> iterator() {
        Iterator<Fragment> iterator = new Iterator<Fragment>() {

            private final Fragment[] frs;
            {
                frs = mCreatedFragmnents.toArray(new Fragment[mCreatedFragmnents.size()]);
            }
            private int num;
            // count reads frs.length, which works only because the initializer block above has
            // already assigned frs; the order of these members matters.
            private final int count = frs.length;
            
            @Override
            public boolean hasNext() {
                return num < count;
            }

            @Override
            public Fragment next() {
                num++;
                return frs[num - 1];
            }

            @Override
            public void remove() {
            }
        };
        mCreatedFragmnents.clear();
        return iterator;
    }
    
    public abstract Fragment getItemCompat(int position);

}
