/*
 * Resolves a font family name and style to a Typeface and caches each success in a static
 * ConcurrentHashMap keyed by FontStyle. All get overloads end in the four-argument get, which
 * checks the cache and calls innerGet on a miss. It returns the caller's default when the name is
 * empty or nothing loads; failures are not cached, so they are retried on every call. innerGet
 * builds a Roboto asset path for some sans-serif names on older platforms and otherwise uses
 * Typeface.create.
 */
package com.talnemex.utils;

import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.widget.TextView;

import com.talnemex.baselib.app.ApplicationBase;

import java.util.concurrent.ConcurrentHashMap;

public class TypefaceManager {
	private static final int ROBOTO_REGULAR = 0;
	private static final int ROBOTO_CONDENSED = 1;
	private static final int ROBOTO_CONDENSED_LIGHT = 2;
	private static final int ROBOTO_BLACK = 3;
	private static final int ROBOTO_MEDIUM = 4;
	private static final int ROBOTO_LIGHT = 5;
	private static final int ROBOTO_THIN = 6;

    /**
     * Indexed by the ROBOTO_* constants; each entry is a style mask ANDed with the requested style
     * to decide whether a Bold, Italic or BoldItalic suffix is added to the asset name.
     */
    private static final int[] TEXTSTYLE_SUPPORT = { Typeface.BOLD_ITALIC, Typeface.BOLD_ITALIC, Typeface.ITALIC, Typeface.ITALIC, Typeface.ITALIC, Typeface.ITALIC, Typeface.ITALIC };

    /**
     * Cache key whose equals and hashCode both cover family and style, so one family in two styles
     * takes two entries.
     */
    private static final class FontStyle {
        private final String family;
        private final int style;

        public FontStyle(String family, int style) {
            this.family = family;
            this.style = style;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            FontStyle fontStyle = (FontStyle) o;

            return style == fontStyle.style && family.equals(fontStyle.family);
        }

        @Override
        public int hashCode() {
            int result = family.hashCode();
            result = 31 * result + style;
            return result;
        }

        @Override
        public String toString() {
            return "FontStyle{" +
                    "family='" + family + '\'' +
                    ", style=" + style +
                    '}';
        }
    }

	private static ConcurrentHashMap<FontStyle, Typeface> sTypefaces = new ConcurrentHashMap<>();

	public static boolean updateTextViewTypeface(TextView textView, String familyName) {
        // Keeps the view's current style, or NORMAL when the view or its typeface is null.
        return updateTextViewTypeface(textView, familyName, textView != null && textView.getTypeface() != null ? textView.getTypeface().getStyle() : Typeface.NORMAL);
    }

    public static boolean updateTextViewTypeface(TextView textView, String familyName, int style) {
        boolean result = false;
        if (textView != null) {
            Typeface loaded = get(familyName, style);
            if (loaded != null) {
                textView.setTypeface(loaded);
            }
            // True only when a typeface was found and applied; a null view gives false.
            result = loaded != null;
        }
        return result;
    }

	public static Typeface get(String familyName, Typeface defaultTypeface) {
		return get(familyName, Typeface.NORMAL, defaultTypeface);
	}

	public static Typeface get(String familyName) {
		return get(familyName, Typeface.NORMAL, null);
	}
	
	public static Typeface get(String familyName, int style) {
		return get(familyName, style, null);
	}
	
	public static Typeface get(String familyName, int style, Typeface defaultTypeface) {
		if (!TextUtils.isEmpty(familyName)) {
            final FontStyle fontStyle = new FontStyle(familyName, style);
			Typeface result = sTypefaces.get(fontStyle);
			if (result == null) {
				result = innerGet(familyName, style);
				if (result != null) {
					sTypefaces.put(fontStyle, result);
				}
			}
			if (result != null) {
                defaultTypeface = result;
			}
		}
        return defaultTypeface;
	}
	
	private static Typeface innerGet(String familyName, int style) {
		Typeface result = null;
		// Names without sans-serif go to Typeface.create. Below Lollipop, assets are used for
		// every sans-serif name below API 16; on API 16 for thin, condensed-light and names
		// containing -medium or -black; on API 17 to 20 for condensed-light, -medium and -black.
		if(!familyName.contains("sans-serif")){
			result = Typeface.create(familyName, style);
		} else if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && //latest versions may load all fonts
			  (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || familyName.contains("-black") || familyName.contains("-medium") || "sans-serif-condensed-light".equals(familyName)) &&
			  (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || "sans-serif-condensed-light".equals(familyName) || familyName.contains("-black") || familyName.contains("-medium") || "sans-serif-thin".equals(familyName))) {
			// load the Roboto variant from assets
			String fontPath = "fonts/Roboto" + (familyName.contains("-condensed") ? "" : "-") + ( familyName.contains("-condensed") ? "Condensed-"
								+ (familyName.contains("-light") ? "Light" : "")
								: familyName.contains("-light") ? "Light"
										: familyName.contains("-thin") ? "Thin"
												: familyName.contains("-medium") ? "Medium"
														: familyName.contains("-black") ? "Black"
																: "");
			// -condensed is tested before -light, so sans-serif-condensed-light maps to
			// ROBOTO_CONDENSED_LIGHT and not ROBOTO_LIGHT.
			final int fontFamily = familyName.contains("-condensed") ? (familyName.contains("-light") ? ROBOTO_CONDENSED_LIGHT : ROBOTO_CONDENSED) 
					: familyName.contains("-light") ? ROBOTO_LIGHT
							: familyName.contains("-thin") ? ROBOTO_THIN
									: familyName.contains("-medium") ? ROBOTO_MEDIUM
											: familyName.contains("-black") ? ROBOTO_BLACK
													: ROBOTO_REGULAR;
			// Examples: sans-serif NORMAL gives fonts/Roboto-Regular.ttf and sans-serif BOLD gives
			// fonts/Roboto-Bold.ttf. sans-serif-medium BOLD finds no BOLD bit in its mask and
			// loads fonts/Roboto-Medium.ttf, and sans-serif-condensed-light NORMAL loads
			// fonts/RobotoCondensed-Light.ttf.
			fontPath += (style == Typeface.NORMAL && (fontFamily == ROBOTO_CONDENSED || fontFamily == ROBOTO_REGULAR)) ? "Regular"
							: style == Typeface.BOLD_ITALIC && (TEXTSTYLE_SUPPORT[fontFamily] & style) != 0 ? "BoldItalic"
									: style == Typeface.BOLD && (TEXTSTYLE_SUPPORT[fontFamily] & style) != 0 ? "Bold"
											: style == Typeface.ITALIC && (TEXTSTYLE_SUPPORT[fontFamily] & style) != 0? "Italic" : "";
			fontPath += ".ttf";
			try {
				// A failed load is logged and leaves result null, so get returns its default and
				// caches nothing.
				result = Typeface.createFromAsset(ApplicationBase.getInstance().getAssets(), fontPath);
			} catch (Exception e) {
				LogTv.e("Error loading typeface " + familyName + ":" + style + " from " + fontPath);
			}
		} else {
			result = Typeface.create(familyName, style);
		}
		return result;
	}
}
