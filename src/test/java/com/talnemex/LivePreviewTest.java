package com.talnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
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
        assertTrue("preview loaded", Screens.waitFor(() -> ((ImageView) preview.getCurrentView()).getDrawable() instanceof BitmapDrawable));
        // the server's still of the channel
        final Bitmap still = ((BitmapDrawable) ((ImageView) preview.getCurrentView()).getDrawable()).getBitmap();
        assertEquals(320, still.getWidth());
        assertEquals(180, still.getHeight());
    }
}
