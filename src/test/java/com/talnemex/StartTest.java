package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.talnemex.app.ApplicationInit;
import com.talnemex.app.EulaActivity;
import com.talnemex.app.TvMainActivity2D;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.fragment.DrawerMenuFragment;
import com.talnemex.baselib.prefs.ActivityRegistrationV11;
import com.talnemex.tattelecom.TattelecomTvApplication;
import com.talnemex.tv.market.ui.fragments.AccountChannelsListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start: the application and its library receivers, then EULA, registration and
 * the main screen, as a first-time user goes through them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void applicationStartsAndLeadsThroughEulaAndRegistrationToTheMainScreen() throws Exception {
        assertTrue(ApplicationBase.getInstance() instanceof TattelecomTvApplication);
        assertNotNull("ApplicationInit ran", ApplicationInit.getXmlExchangeManager());

        final EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
        eula.findViewById(android.R.id.button1).performClick();
        assertTrue(ApplicationBase.getInstance().isEulaAccepted());
        assertTrue(eula.isFinishing());

        final Activity registration = Screens.next(eula);
        assertEquals(ActivityRegistrationV11.class, registration.getClass());
        registration.findViewById(R.id.registration_button_skip).performClick();

        final FragmentActivity main = (FragmentActivity) Screens.next(registration);
        assertEquals(TvMainActivity2D.class, main.getClass());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_activity_channels) instanceof AccountChannelsListFragment);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_activity_menu) instanceof DrawerMenuFragment);
        assertNotNull(main.findViewById(R.id.main_activity_container));
    }
}
