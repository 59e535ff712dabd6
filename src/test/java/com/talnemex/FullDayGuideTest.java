/*
 * Opens the full-day guide on the day after today. It checks that every broadcast listed there
 * overlaps that day, then that each programme the server's data file lists for news24 appears
 * among the names. Both the local day boundary and the data file's pipe-separated rows drive the
 * checks.
 */
package com.talnemex;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.talnemex.tv.market.items.Cast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The channel page's programme opens the full-day guide, which shows a day's programme from the
 * stand-in back-end, day by day.
 */
@RunWith(RobolectricTestRunner.class)
public class FullDayGuideTest {

    @Test
    public void fullDayGuideListsTheNextDaysProgrammes() throws Exception {
        final ListView guide = Screens.openNextDayInFullDayGuide(Screens.mainScreenWithProgramme());
        final Calendar day = Calendar.getInstance();
        // This is midnight at the start of tomorrow in local time, and on a month's last day
        // DAY_OF_MONTH + 1 rolls over because Calendar is lenient by default. This set call leaves
        // MILLISECOND untouched, so dayStart keeps the current milliseconds.
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH) + 1, 0, 0, 0);
        final long dayStart = day.getTimeInMillis();
        final List<String> names = new ArrayList<>();
        for (int i = 0; i < guide.getCount(); i++) {
            final Cast cast = (Cast) guide.getItemAtPosition(i);
            // The check is overlap, not containment, so a broadcast from 23:00 to 01:00 counts for
            // the day it runs into.
            assertTrue(cast.mName, cast.mEnd > dayStart && cast.mBegin < dayStart + 24 * 3600 * 1000L);
            names.add(cast.mName);
        }
        // the first channel's whole daily programme, from the server's data set
        for (String row : Files.readAllLines(Paths.get("stubs/server/data/epg.txt"))) {
            if (row.startsWith("news24|")) {
                assertTrue(row, names.contains(row.split("\\|")[1]));
            }
        }
    }
}
