package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnemex.app.TvMainActivity2D;
import com.talnemex.baselib.app.ApplicationBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The main screen against the stand-in back-end: the account page fills the channel list and the
 * drawer. It prints what the screen shows and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class MainScreenTest {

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

        // five channels of the server's data set, between a market item at each end
        assertEquals(7, channels.getAdapter().getCount());
        assertEquals("News 24", main.getSupportActionBar().getTitle());

        final List<String> menu = new ArrayList<>();
        collectTexts(main.findViewById(R.id.main_activity_switcher), menu);
        assertEquals(List.of("Channels", "Featured", "All channels", "Settings", "Manage channels"), menu);

        // the first channel opens with its programme guide
        final ListView casts = (ListView) main.findViewById(R.id.preview_cast_list);
        assertTrue("programme loaded", Screens.waitFor(() -> casts.getAdapter() != null && casts.getAdapter().getCount() > 0));
        final List<String> programme = new ArrayList<>();
        collectTexts(casts, programme);

        Screens.shot(main, "target/main-screen.png");
        System.out.println("Main screen: " + main.getSupportActionBar().getTitle() + ", "
                + (channels.getAdapter().getCount() - 2) + " channels; programme: " + programme + "; drawer: " + menu);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
