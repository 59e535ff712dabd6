/*
 * Checks that once acceptance is recorded on the application singleton, the EULA activity finishes
 * during setup and starts registration next. Acceptance has to be set before the activity is
 * built, because the outcome is read right after setup has run the activity's lifecycle.
 */
package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.talnemex.app.EulaActivity;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.baselib.prefs.ActivityRegistrationV11;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Once the EULA of this version is accepted, the start screen shows it no more.
 */
@RunWith(RobolectricTestRunner.class)
public class EulaTest {

    @Test
    public void acceptedEulaGoesStraightOn() {
        ApplicationBase.getInstance().setEulaAccepted();
        final EulaActivity eula = Robolectric.buildActivity(EulaActivity.class).setup().get();
        assertTrue(eula.isFinishing());
        // Robolectric records started intents rather than launching them, so the component of the
        // next started intent shows where the screen went.
        assertEquals(ActivityRegistrationV11.class.getName(), shadowOf(eula).getNextStartedActivity().getComponent().getClassName());
    }
}
