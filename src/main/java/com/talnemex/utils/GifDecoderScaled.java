/*
 * Resizes each decoded GIF frame in place so it fits a target box while keeping its aspect ratio,
 * and replaces that frame's bitmap.
 */
package com.talnemex.utils;

import android.graphics.Bitmap;

public class GifDecoderScaled extends GifDecoder {
	private static final String TAG = "GifDecoderScaled";

	public void scaleToFit (final int tvHeight, int tvWidth) {
		for (GifFrame fr: frames) {
			if (null!=fr.image) {
				final int realH = fr.image.getHeight();
				final int realW = fr.image.getWidth();
				final double koef1 = (double)tvHeight/realH;
				final double koef2 = (double)tvWidth /realW;
				// The smaller ratio wins so both sides fit: a 200x100 frame in a 100x100 box gives
				// ratios 1.0 and 0.5, so it becomes 100x50.
				final double res = Math.min(koef1, koef2);
				if (res!=1) {
					try {
						Bitmap scaled = Bitmap.createScaledBitmap(fr.image, (int)(realW*res), (int)(realH*res), true);
						// createScaledBitmap can hand back the same bitmap, and that one must not
						// be recycled.
						if (scaled != fr.image) {
							fr.image.recycle();
						}
						fr.image = null;
						fr.image = scaled;
					} catch (Exception e) {
						LogTv.e(TAG, "Cannot scale image to "+realW*res+"x"+realH*res);
						e.printStackTrace();
					}
				}
				System.gc();
			}
		}
	}
}
