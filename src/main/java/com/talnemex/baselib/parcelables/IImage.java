package com.talnemex.baselib.parcelables;

import android.os.Parcelable;
import android.widget.ImageView;

import java.util.concurrent.TimeUnit;

/**
 * Image source that can build size- and scale-specific urls and report how often the image should
 * be refreshed.
 */
public interface IImage extends Parcelable {

    /**
     * Gets image url
     * @return Image url
     */
    String getImageUrl();

    /**
     * Gets image url template
     * @return Template
     */
    String getTemplateUrl();

    /**
     * Gets image url with specified size
     * @param width Width of the result image
     * @param height Height of the result image
     * @return Image url
     */
    String getImageUrl(int width, int height);

    /**
     * Gets image url with specified size and scale type
     * @param width Width of the result image
     * @param height Height of the result image
     * @param scaleType Scale type of the result image
     * @return Image url
     */
    String getImageUrl(int width, int height, ImageView.ScaleType scaleType);

    /**
     * Gets image refresh rate
     * @return Image refresh rate
     */
    int getRefreshRate();

    /**
     * Gets image refresh rate in specified time units
     * @return Image refresh rate
     */
    int getRefreshRate(TimeUnit timeUnit);

    /**
     * Indicates whether contained image is empty or not
     * @return True if the image is empty
     */
    boolean isEmpty();
}
