/*
 * Opens the next day of the full-day guide from the main screen, clicks its second programme and
 * builds the details activity that the click starts. The details' visible texts must include the
 * programme's name and two lines from the broadcast data. The add-to-calendar button is then
 * clicked twice. The first click comes while nothing can handle an event edit and must only show a
 * toast. The second comes after a resolver entry is registered and must start an edit intent with
 * the programme's title, begin time and end time.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;

import com.talnemex.app.TvMainActivity2D;
import com.talnemex.tv.market.items.Cast;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A programme of the full-day guide opens its details from the back-end's broadcast page, and
 * "add to calendar" hands it to the calendar's editor.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgrammeDetailsTest {

    @Test
    public void programmeDetailsOpenAndAddToCalendar() throws Exception {
        final TvMainActivity2D main = Screens.mainScreenWithProgramme();
        final ListView guide = Screens.openNextDayInFullDayGuide(main);
        // Row 1 is the second programme; the same position is clicked so that the details and the
        // checked item match.
        final Cast cast = (Cast) guide.getItemAtPosition(1);
        guide.performItemClick(guide, 1, 1);
        // peek leaves the intent for Screens.next, which consumes it to build the details.
        assertTrue("details opened", Screens.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        final Activity details = Screens.next(main);
        final List<String> texts = new ArrayList<>();
        // Texts are collected from the whole decor view, so the check does not depend on which
        // layout holds them.
        Screens.collectTexts(details.getWindow().getDecorView(), texts);
        // the first channel's second programme of the day, as stubs/server/data/broadcasts.txt tells it
        assertTrue(texts.toString(), texts.contains(cast.mName) && texts.contains("Genre: News")
                && texts.contains("Production: News 24 foreign desk"));

        // without a calendar app the user is told so; with one, its editor opens with the programme
        final View add = details.findViewById(R.id.button_add_calendar_event);
        add.performClick();
        // With no resolver entry for the edit intent, the button must fall back to the toast and
        // start nothing.
        assertEquals(details.getString(R.string.calendar_excuses), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(details).getNextStartedActivity());
        final Intent edit = new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event");
        // An empty ResolveInfo is enough for the package manager shadow to report a handler for
        // this action and type.
        shadowOf(details.getPackageManager()).addResolveInfoForIntent(edit, new ResolveInfo());
        add.performClick();
        final Intent event = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals(cast.mName, event.getStringExtra("title"));
        // A missing extra reads as 0, so this check fails unless the extra is present or the time
        // really is 0.
        assertEquals(cast.mBegin, event.getLongExtra("beginTime", 0));
        assertEquals(cast.mEnd, event.getLongExtra("endTime", 0));
    }
}
