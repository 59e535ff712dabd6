/*
 * One callback that receives a Menu for the implementer to add entries to.
 */
package com.talnemex.utils;

import android.view.Menu;

/**
 * Lets a fragment add its items to the options menu of the activity that holds it.
 */
public interface OnOptionsItemsHandler {

    void onCreateOptionsMenu(Menu menu);
}
