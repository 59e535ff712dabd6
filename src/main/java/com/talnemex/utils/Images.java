package com.talnemex.utils;

import android.content.res.Resources;

import com.talnemex.baselib.app.ApplicationBase;
import com.squareup.picasso.Picasso;

import java.net.URL;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.Attributes;

public class Images extends ArrayList<Image> {
	private static final long serialVersionUID = 1L;

	/**
	 * Finds the best image fit for the specified width. The images are scored with a
	 * heuristic function. The underscored images weight 3 times heavier than the overscored
	 * ones. The score procedure is launched for each image for given width and the minimal
	 * score is taken like the best image.
	 *
	 * @param width sought width
	 *
	 * @return The best image in the list, null in case the list is empty.
	 */
	public Image GetBestImage(int width) {
		Image outImage = null;
		// The start value is only a placeholder: the first image is always taken because outImage
		// is still null.
		int minScore = 100000;
		for (int i = 0; i < this.size(); i++) {
			Image ci = this.get(i);
			int currScore = Score(width, ci.m_width);

			if (outImage == null || currScore < minScore) {
				outImage = ci;
				minScore = currScore;
			}
		}

		return outImage;
	}

	private static int Score(int width, int testWidth) {
		// Narrower images cost three times as much per pixel; for width 100, an image of 90 scores
		// 30 and one of 120 scores 20.
		int score = Math.abs(testWidth - width);

		// introduce negative priority for underscored images
		if (testWidth < width) {
			score *= 3;
		}

		return score;
	}

	public static final BasicNameValuePair createSizeParam(int w, int h, String scaleType) {
		return new BasicNameValuePair("video_preview_size", w + "x" + h + scaleType);
	}

	public static final BasicNameValuePair createSizeParam(Resources res, int idW, int idH, String scaleType) {
		return createSizeParam(res.getDimensionPixelSize(idW), res.getDimensionPixelSize(idH), scaleType);
	}

	public static final BasicNameValuePair createSizeParamAspect(Resources res, int idW, float aspect, String scaleType) {
		return createSizeParamAspect(res.getDimensionPixelSize(idW), aspect, scaleType);
	}

	public static final BasicNameValuePair createSizeParamAspect(int w, float aspect, String scaleType) {
		// Height is rounded to the nearest pixel; e.g. 320 at aspect 1.78 gives 180.
		int h = (int) (w / aspect + 0.5f);
		return new BasicNameValuePair("video_preview_size", w + "x" + h + scaleType);
	}

	/////////////////////////
	// XMLHandler

	public static class XMLHandler implements SAXParserSpb.XMLStartHandler {
		protected Images m_imagesToParseTo;
		protected URL m_baseUrl;
		protected int m_defaultWidth = 0;

		public static final int DONT_ENFORCE_CACHING = 0;
		public static final int ENFORCE_CACHING_ALL = -1;
		protected int m_enforceCachingWidth = DONT_ENFORCE_CACHING; // field can be set to concrete image width, DONT_ENFORCE_CACHING or ENFORCE_CACHING_ALL

		/**
		 * Create XMLHandler that parsed image with corresponding extraction routines
		 * @param imagesToParseTo Images instance to parse all images into.
		 * @param baseUrl Base URL, to expand all relative image URLs into.
		 * @param defaultWidth Default width for the image that does not have "width" attribute
		 * @param enforceCachingWidth Allows to enforce caching for specific image size (if value is not 0); certain image is specified when image width is equals to enforceCachingWidth value; pass ENFORCE_CACHING_ALL to cache all incoming images
		 */
		public XMLHandler(Images imagesToParseTo, URL baseUrl, int defaultWidth, int enforceCachingWidth) {
			m_imagesToParseTo = imagesToParseTo;
			m_baseUrl = baseUrl;
			m_defaultWidth = defaultWidth;
			m_enforceCachingWidth = enforceCachingWidth; // -1 for enforcing caching of all images
		}

		private final String HREF = "href";
		private final String WIDTH = "width";

		@Override
		public SAXParserSpb.XMLEndHandler startElement(Attributes atts) {
			String href = Util.ConvertUrl(m_baseUrl, atts.getValue(HREF));
			int width = Util.ParseInt(atts.getValue(WIDTH), m_defaultWidth);
			m_imagesToParseTo.add(new Image(href, width));
			// Zero disables prefetching; otherwise only images matching the width, or all images
			// when -1, are fetched into the Picasso cache.
			if (m_enforceCachingWidth != 0 && (m_enforceCachingWidth == width|| m_enforceCachingWidth == ENFORCE_CACHING_ALL)) {
				// fetch image to cache
				Picasso.with(ApplicationBase.getInstance()).load(href).fetch();
			}
			// Returning null means no end handler for this element.
			return null;
		}
	}
}
