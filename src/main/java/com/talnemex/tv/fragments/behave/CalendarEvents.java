/*
 * Builds calendar-event data into a Bundle and hands it to whichever installed activity edits
 * calendar events. getBundle fills every key from one cast and its channel in a single call. The
 * two writeToBundle overloads fill the time keys and the place/description keys separately into
 * the same bundle, creating it when given null. writeEvent copies that bundle into an ACTION_EDIT
 * intent and starts it only when some activity resolves for it; otherwise it shows a message.
 */
package com.talnemex.tv.fragments.behave;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.talnemex.R;
import com.talnemex.baselib.fragment.BaseBehaveFragment;
import com.talnemex.tv.market.items.Cast;
import com.talnemex.tv.market.items.CastDescription;
import com.talnemex.tv.market.items.interfaces.ItemUi;

public class CalendarEvents extends BaseBehaveFragment {
    /**
     * MIME type for a single calendar event item; together with ACTION_EDIT it selects an event
     * editor.
     */
    private static final String CALENDAR_EVENT_MIMETYPE = "vnd.android.cursor.item/event";

    /**
     * Bundle keys; writeEvent reuses BEGIN_TIME, END_TIME and DESCRIPTION as extra names, but maps
     * TITLE and LOCATION onto CalendarContract column names.
     */
    public static final String TITLE = "title";
    public static final String BEGIN_TIME = "beginTime";
    public static final String END_TIME = "endTime";
    public static final String DESCRIPTION = "description";
    public static final String LOCATION = "location";

    public static Bundle getBundle(CastDescription cast, ItemUi channel) {
        Bundle bundle = new Bundle();
        bundle.putString(TITLE, cast.mName);
        bundle.putLong(BEGIN_TIME, cast.mBegin);
        bundle.putLong(END_TIME, cast.mEnd);
        bundle.putString(LOCATION, channel.getName());
        bundle.putString(DESCRIPTION, cast.getDescription());
        return bundle;
    }

    /**
     * A null cast returns the bundle untouched, so calls chain, e.g.
     * writeToBundle(writeToBundle(null, cast), channel).
     */
    public static Bundle writeToBundle(Bundle bundle, Cast cast) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (cast != null) {
            bundle.putString(TITLE, cast.mName);
            bundle.putLong(BEGIN_TIME, cast.mBegin);
            bundle.putLong(END_TIME, cast.mEnd);
        }
        return bundle;
    }

    /**
     * Unlike getBundle, the description here comes from the channel, not the cast.
     */
    public static Bundle writeToBundle(Bundle bundle, ItemUi channel) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (channel != null) {
            bundle.putString(LOCATION, channel.getName());
            bundle.putString(DESCRIPTION, channel.getDescription());
        }
        return bundle;
    }

    /**
     * Does nothing while detached from an activity; missing begin or end times fall back to the
     * current time.
     */
    public void writeEvent(Bundle event) {
        Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent();
            intent.putExtra(BEGIN_TIME,
                    event.getLong(BEGIN_TIME, System.currentTimeMillis()));
            intent.putExtra(END_TIME,
                    event.getLong(END_TIME, System.currentTimeMillis()));
            intent.putExtra(DESCRIPTION, event.getString(DESCRIPTION));
            intent.putExtra(android.provider.CalendarContract.Events.EVENT_LOCATION,
                    event.getString(LOCATION));
            intent.putExtra(android.provider.CalendarContract.Events.TITLE,
                    event.getString(TITLE));
            intent.setType(CALENDAR_EVENT_MIMETYPE);
            intent.setAction(Intent.ACTION_EDIT);

            // With flags 0, resolveActivity returns null when no app handles the intent; checking
            // first avoids ActivityNotFoundException from startActivity.
            PackageManager pm = activity.getPackageManager();
            ResolveInfo info = pm.resolveActivity(intent, 0);
            if (info != null) {
                startActivity(intent);
            } else {
                showMessage(R.string.calendar_excuses);
            }
        }
    }
}
