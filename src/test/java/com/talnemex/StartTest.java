/*
 * Walks through a first start in one test. The application class and ApplicationInit are checked,
 * the EULA's positive button is clicked, and registration is skipped. The main activity's
 * fragments are then checked by container id. Each screen is taken from the activity the one
 * before it started, so the steps must run in this order. It then waits for the channel and
 * programme lists to fill, collects their texts and draws the screen at the 360x640 dp size and
 * native graphics set by the class annotations.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talnemex.app.ApplicationInit;
import com.talnemex.app.EulaActivity;
import com.talnemex.app.TvMainActivity2D;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.fragment.DrawerMenuFragment;
import com.talnemex.baselib.prefs.ActivityRegistrationV11;
import com.talnemex.tattelecom.TattelecomTvApplication;
import com.talnemex.tv.market.ui.fragments.AccountChannelsListFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start: the application and its library receivers, then EULA, registration and
 * the main screen, as a first-time user goes through them, against the stand-in back-end. It prints
 * what the main screen shows and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartTest {

    @Test
    public void applicationStartsAndLeadsThroughEulaAndRegistrationToTheMainScreen() throws Exception {
        Screens.startBackend();
        // The application Robolectric built must be this subclass.
        assertTrue(ApplicationBase.getInstance() instanceof TattelecomTvApplication);
        assertNotNull("ApplicationInit ran", ApplicationInit.getXmlExchangeManager());

        final EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
        eula.findViewById(android.R.id.button1).performClick();
        assertTrue(ApplicationBase.getInstance().isEulaAccepted());
        // Accepting the EULA also finishes its screen.
        assertTrue(eula.isFinishing());

        final Activity registration = Screens.next(eula);
        assertEquals(ActivityRegistrationV11.class, registration.getClass());
        // Skipping is what leads on to the main screen checked below.
        registration.findViewById(R.id.registration_button_skip).performClick();

        final FragmentActivity main = (FragmentActivity) Screens.next(registration);
        assertEquals(TvMainActivity2D.class, main.getClass());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_activity_channels) instanceof AccountChannelsListFragment);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_activity_menu) instanceof DrawerMenuFragment);
        assertNotNull(main.findViewById(R.id.main_activity_container));

        // What the user sees once the back-end's account has arrived
        final AdapterView<?> channels = (AdapterView<?>) main.findViewById(R.id.channelsList);
        // This wait is not asserted. If the lists are still empty when it gives up, the printout
        // shows whatever was there.
        Screens.waitFor(() -> channels.getAdapter() != null && channels.getAdapter().getCount() > 0
                && ((ListView) main.findViewById(R.id.preview_cast_list)).getCount() > 0);
        final List<String> programme = new ArrayList<>();
        final List<String> drawer = new ArrayList<>();
        Screens.collectTexts(main.findViewById(R.id.preview_cast_list), programme);
        Screens.collectTexts(main.findViewById(R.id.main_activity_switcher), drawer);
        // The path is relative to the working directory.
        Screens.shot(main, "target/main-screen.png");
        System.out.println("Main screen: " + ((TvMainActivity2D) main).getSupportActionBar().getTitle() + ", "
                + (channels.getCount() - 2) + " channel logos between two market items");
        System.out.println("Programme: " + programme);
        System.out.println("Drawer: " + drawer);
        System.out.println("Screenshot: target/main-screen.png");
    }
}
