/*
 * Builds the main screen with a channel's programme and polls until the preview switcher's current
 * child shows a still, as Screens.showsStill judges it.
 */
package com.talnemex;

import static org.junit.Assert.assertTrue;

import android.widget.ViewSwitcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The channel page shows the channel's live preview, fetched from the back-end.
 */
@RunWith(RobolectricTestRunner.class)
public class LivePreviewTest {

    @Test
    public void livePreviewLoadsIntoThePreviewArea() throws Exception {
        final ViewSwitcher preview = (ViewSwitcher) Screens.mainScreenWithProgramme().findViewById(R.id.preview_switcher);
        // getCurrentView is read on every poll because loading can change which child of the
        // switcher is current.
        assertTrue("preview loaded", Screens.waitFor(() -> Screens.showsStill(preview.getCurrentView())));
    }
}
