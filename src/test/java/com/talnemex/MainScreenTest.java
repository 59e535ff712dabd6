/*
 * Compares the account the main activity loads with the server's data files: channel names from
 * channels.txt first, then top-level VOD names from vod.txt, in that exact order. It also checks
 * the list adapter's count, the action bar title, the drawer texts and the first channel's
 * programme. Last, it checks that selecting another list position retitles the screen and loads
 * that channel's programme.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AdapterView;
import android.widget.ListView;

import com.talnemex.app.ApplicationInit;
import com.talnemex.app.TvMainActivity2D;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.tv.market.items.Cast;
import com.talnemex.tv.market.items.ItemsUtils;
import com.talnemex.tv.market.items.interfaces.ItemUi;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen against the stand-in back-end: the account page fills the channel list and the
 * drawer, and the first channel opens with its programme guide.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Runs before each test so the back-end is up and the EULA screen is skipped before any
     * activity is built.
     */
    @Before
    public void setUp() throws Exception {
        Screens.startBackend();
        ApplicationBase.getInstance().setEulaAccepted();
    }

    @Test
    public void accountFillsChannelListAndDrawer() throws Exception {
        final TvMainActivity2D main = Robolectric.buildActivity(TvMainActivity2D.class).setup().get();
        final AdapterView<?> channels = (AdapterView<?>) main.findViewById(R.id.channelsList);
        assertTrue("account loaded", Screens.waitFor(() -> channels.getAdapter() != null && channels.getAdapter().getCount() > 0));

        // the server's channels, then its VOD categories and channels, between a market item at each
        // end; the selected one names the screen
        final List<String> names = new ArrayList<>();
        for (String row : Files.readAllLines(Paths.get("stubs/server/data/channels.txt"))) {
            if (!row.startsWith("#")) {
                // Rows are pipe-separated with the name in the second field, and rows starting
                // with # are skipped.
                names.add(row.split("\\|")[1]);
            }
        }
        for (String row : Files.readAllLines(Paths.get("stubs/server/data/vod.txt"))) {
            // Only VOD rows whose third field is empty are taken, with the name in the fourth
            // field. The order of both files must match the account's item order for the list
            // equality below.
            if (!row.startsWith("#") && row.split("\\|")[2].isEmpty()) {
                names.add(row.split("\\|")[3]);
            }
        }
        final List<String> accountNames = new ArrayList<>();
        for (ItemUi channel : ApplicationInit.getAccount().<ItemUi>getParcelableArrayList("items")) {
            accountNames.add(ItemsUtils.getName(channel));
        }
        assertEquals(names, accountNames);
        // The adapter holds two rows beyond the account items, so seven items would give a count
        // of nine.
        assertEquals(names.size() + 2, channels.getAdapter().getCount());
        assertEquals(names.get(0), main.getSupportActionBar().getTitle());

        final List<String> menu = new ArrayList<>();
        Screens.collectTexts(main.findViewById(R.id.main_activity_switcher), menu);
        // The drawer's texts are compared as an ordered list, so any added, removed or reordered
        // entry fails this line.
        assertEquals(List.of("Channels", "Featured", "All channels", "Settings", "Manage channels"), menu);

        // the first channel opens with its programme guide
        final ListView casts = (ListView) main.findViewById(R.id.preview_cast_list);
        assertTrue("programme loaded", Screens.waitFor(() -> casts.getAdapter() != null && casts.getAdapter().getCount() > 0));
        // the server's daily programme of the channel repeats every six hours
        assertTrue(programme(casts).containsAll(List.of("Morning News", "World Report", "Business Today", "Weather", "Headlines")));

        // choosing another channel names the screen after it and shows its programme
        channels.setSelection(2);
        assertTrue(Screens.waitFor(() -> names.get(1).equals(main.getSupportActionBar().getTitle())
                && programme(casts).contains("Football Live")));
    }

    /**
     * Reads names straight from the adapter and casts each item to Cast, so a row of any other
     * type would throw ClassCastException.
     */
    private static List<String> programme(ListView casts) {
        final List<String> programme = new ArrayList<>();
        for (int i = 0; i < casts.getCount(); i++) {
            programme.add(((Cast) casts.getAdapter().getItem(i)).mName);
        }
        return programme;
    }
}
