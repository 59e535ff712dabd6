/*
 * Collects static helpers with no shared state. They cover API-level wrappers for views and motion
 * events, display measurement, array and list helpers, lenient number and duration parsing, URL
 * and package-version lookups, HTML styling for a WebView, colour arithmetic and a Google Play
 * services availability check. Only the two display preference keys link methods together, through
 * getDisplaySizeFromPreferences.
 */
package com.talnemex.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.WebView;

import com.nineoldandroids.view.animation.AnimatorProxy;
import com.talnemex.baselib.R;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.http.NameValuePair;

@SuppressLint("NewApi")
public abstract class Util {
    private static final String TAG = "BaseLibUtil";
    /**
     * Preference keys read by getDisplaySizeFromPreferences.
     */
    public static final String DISPLAY_HEIGHT = "dispHv2";
    public static final String DISPLAY_WIDTH = "dispWv2";

	public static int getActionMasked(MotionEvent event){
		if(ApiHelper.HAS_GET_ACTION_MASKED){
			return event.getActionMasked();
		}
		// Masking with ACTION_MASK drops the pointer-index bits that older APIs pack into the
		// action.
		return event.getAction() & MotionEvent.ACTION_MASK;
	}
	
	/**
	 * Returns true only when the flag was really applied; a null view or an older API gives false.
	 */
	public static boolean setFitsSystemWindows(View view, boolean fits){
		boolean response = false;
		if( view != null){
			if(ApiHelper.HAS_SET_FITS_SYSTEM_WINDOW){
				view.setFitsSystemWindows(fits);
				response = true;
			}
		}
		return response;
	}
	
    public static <T> boolean IsEmpty(Map<T, T> m) {
        return (m == null || m.isEmpty());
    }

    public static <T> boolean IsEmpty(Collection<T> c) {
        return (c == null || c.isEmpty());
    }

	/**
	 * Adding half of y before the integer division rounds halves up for positive values:
	 * divRound(7, 2) = (7 + 1) / 2 = 4, and divRound(5, 3) = 6 / 3 = 2. A y of 0 throws
	 * ArithmeticException.
	 */
	public static int divRound(int x, int y) {
		return (x + (y >> 1))/y;
	}

    /**
     * Drops every element equal to val, so ["a", "b", "a"] with "a" gives ["b"]. A null val keeps
     * everything.
     */
    public static String[] removeFromArray(String[] array, String val) {
        final List<String> list = new ArrayList<String>(array.length);
        for (String curVal : array) {
            if (!curVal.equals(val))
                list.add(curVal);
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Index of the first match, or -1 when none matches.
     */
    public static int findInArray(String[] array, String val) {
        int i = 0;
        for (String curVal : array) {
            if (curVal.equals(val))
                return i;
            i++;
        }
        return -1;
    }

    /**
     * Null-safe toLowerCase.
     */
    public static String safeToLowerCase(String str) {
        return (str != null ? str.toLowerCase() : null);
    }

    /**
     * Returns the same filter so calls can chain; a null filter is returned as null with nothing
     * added.
     */
    public static IntentFilter addActions(IntentFilter iflt, String... actions) {
        if (iflt != null && actions != null) {
            for (String a : actions)
                iflt.addAction(a);
        }

        return iflt;
    }

    @SuppressLint("NewApi")
    public static boolean hasHardwareNavigationBar(Context context) {
        // API 17+ compares real and usable display sizes. API 14–16 uses the permanent menu key.
        // Anything older is assumed to have hardware buttons.
        final boolean model = Build.VERSION.SDK_INT >= 17 ? !hasSoftKeys((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)) :
                (Build.VERSION.SDK_INT >= 14 ? ViewConfiguration.get(context).hasPermanentMenuKey() : true);

        return model;
    }

    @SuppressLint("NewApi")
    public static int getSoftButtonsBarHeight(final Context context) {
        int result = 0;
        if(Build.VERSION.SDK_INT >= 14) {
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            display.getMetrics(metrics);

            final int usableHeight = metrics.heightPixels;
            int realHeight = usableHeight;

            if (Build.VERSION.SDK_INT >= 17) {
                display.getRealMetrics(metrics);
                realHeight = metrics.heightPixels;
            } else {
                try {
                    Method mGetRawH = Display.class.getMethod("getRawHeight");
                    realHeight = (Integer) mGetRawH.invoke(display);
                } catch (Exception e) {
                    LogTv.e(TAG, e);
                }
            }

            if (realHeight > usableHeight)
                result = realHeight - usableHeight;
        }
        return result;
    }

    /**
     * Relies on getRealMetrics, which needs API 17; hasHardwareNavigationBar calls it only there.
     */
    private static boolean hasSoftKeys(WindowManager windowManager){
        Display d = windowManager.getDefaultDisplay();

        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        d.getRealMetrics(realDisplayMetrics);

        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        d.getMetrics(displayMetrics);

        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;

        return  (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
    }

    /**
     * The result is always landscape: a 1080×1920 portrait screen gives x = 1920 and y = 1080. A
     * null WindowManager gives (0, 0).
     */
    public static Point getDisplaySize(final WindowManager wm) {
        final Point p = new Point();
        if (wm != null) {
            final DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);

            if (dm.widthPixels > dm.heightPixels) {
                p.x = dm.widthPixels;
                p.y = dm.heightPixels;
            } else {
                p.y = dm.widthPixels;
                p.x = dm.heightPixels;
            }
        }

        return p;
    }
    
    public static Point getDisplaySizeFromPreferences() {
        final Point p = new Point();
        // Both values are 0 when the keys have never been stored.
        p.y = PreferenceUtil.getInt(DISPLAY_HEIGHT, 0);
        p.x = PreferenceUtil.getInt(DISPLAY_WIDTH, 0);
        return p;
    }

    /**
     * Sorts in place and keeps one of each run of equal elements, so [3, 1, 3, 2] gives [1, 2, 3].
     * The argument is reversed and sorted, so it must be modifiable. Because the sort is stable,
     * reversing first keeps the last-occurring of equal elements. Null returns an immutable empty
     * list, and an empty list is returned as is.
     */
    public static <T extends Comparable<T>> List<T> removeRepeatedValues(List<T> l) {
        if (l == null) {
            l = Collections.emptyList();
        }
        else if (!l.isEmpty()) {
            Collections.reverse(l);
            Collections.sort(l);
            final int l2 = l.size();
            final List<T> res = new ArrayList<T>(l2);

            T rec = null;
            for (T e : l) {
                // rec starts null, so the first element is always kept; the identity test skips
                // equals for the same reference.
                if (rec != e && (rec == null || !rec.equals(e))) {
                    res.add(e);
                    rec = e;
                }
            }

            l = res;
        }
        return l;
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] safeCopyOf(final T[] original, final int newLenght) {
        final int nl = (newLenght >= 0 ? newLenght : 0);
        final Object[] e;
        
        if (original == null)
            e = new Object[nl];
        else {
            final T[] v = (T[])Array.newInstance(original.getClass().getComponentType(), nl);
            System.arraycopy(original, 0, v, 0, Math.min(nl, original.length));
            e = v;
        }

        return (T[])e;
    }

    /**
     * Copies at full length; null gives a zero-length array.
     */
    public static <T> T[] safeCopyOf(final T[] original) {
        final int l = original != null ? original.length : 0;
        return safeCopyOf(original, l);
    }
	
	/**
	 * Any null argument gives an empty string, and pairs beyond the shorter array are ignored.
	 * Keys run in order, so later keys also match text that earlier values put in. With key
	 * "\\{n\\}" and value "$5", "Hi {n}" becomes "Hi $5".
	 */
	public static CharSequence replaceAll(CharSequence template, String[] keys, 
    		CharSequence[] values){
    	String res = "";
    	if(template != null && keys != null && values != null){
    		res = String.valueOf(template);
    		for(int x = 0; x < Math.min(keys.length, values.length); x++){
    			// Keys are regular expressions; values are put in as they are.
    			res = res.replaceAll(keys[x], Matcher.quoteReplacement(String.valueOf(values[x])));
    		}
    	}
		return res;
	}

    /**
     * The loop breaks straight after remove, because continuing a for-each over a list changed
     * under it throws ConcurrentModificationException. Only the first pair with that name is
     * removed.
     */
    public static boolean removeFromListByKey(List<NameValuePair> list, final String key) {
        boolean found = false;

        for (NameValuePair nvPair : list) {
            if (nvPair.getName().equals(key)) {
                found = true;
                list.remove(nvPair);
                break;
            }
        }

        return found;
    }

	/**
	 * Null, empty or unparsable input returns def; only the unparsable case is logged, as with
	 * "12a".
	 */
	public static int ParseInt(final String value, final int def) {
		int v = def;
		if (!TextUtils.isEmpty(value)) {
			try {
				v = Integer.parseInt(value);
			} catch (final NumberFormatException e) {
				LogTv.e(TAG, e);
			}
		}

		return v;
	}

	public static float ParseFloat(final String value, final float def) {
		float v = def;
		if (!TextUtils.isEmpty(value)) {
			try {
				v = Float.parseFloat(value);
			} catch (final NumberFormatException e) {
				LogTv.e(TAG, e);
			}
		}

		return v;
	}

	/**
	 * Parses "[[h:]m:]s[.ms]" right to left into milliseconds; the multiplier starts at 1000 and
	 * grows 60 times per field. For "1:02:03.5" that is 3×1000 + 5 + 2×60000 + 1×3600000 =
	 * 3723005. Digits after the dot are added as raw milliseconds, so ".5" adds 5. A dot is
	 * honoured only in the last field and not at its start. Unparsable fields count as 0, so "ab"
	 * returns 0 rather than def.
	 */
	public static int parseDuration(final String data, final int def) {
		int res = def;

		if (!TextUtils.isEmpty(data)) {
			try {
				final String[] time = data.split(":");
				int t = 0;
				int mult = 1000;
				for (int i = time.length - 1; i >= 0; i--) {
					int dot = -1;
					if (i + 1 == time.length && (dot = time[i].indexOf('.')) > 0) {
						t += ParseInt(time[i].substring(0, dot), 0) * mult;
						t += ParseInt(time[i].substring(dot + 1), 0);
					}
					else
						t += ParseInt(time[i], 0) * mult;
					mult *= 60;
				}

				res = t;
			} catch (Exception e) {
				LogTv.e(TAG, e);
			}
		}

		return res;
	}

    public static String getDuration(final int durationSec) {
        // Formats seconds as MM:SS, or H:MM:SS once an hour is reached.
        final String duration = DateUtils.formatElapsedTime(durationSec);
        return duration;
    }

    public static String ConvertUrl(final URL baseUrl, String localUrl) {
        if (!TextUtils.isEmpty(localUrl) && !localUrl.startsWith("http://") && !localUrl.startsWith("rtsp://")) {
            try {
                localUrl = new URL(baseUrl, localUrl).toString();
            } catch (MalformedURLException e) {
                LogTv.d("StringUtils", "convert url('" + localUrl + "') failed:" + e);
            } catch (Throwable t) {
                LogTv.e("StringUtils", "convert url('" + localUrl + "') failed:" + t);
                assert false;
                localUrl = null;
            }
        }

        return localUrl;
    }

    public static String UrlEncode(final String url) {
        String s;
        try {
            // Spaces become underscores before encoding, so "my file" gives "my_file", not
            // "my+file". A null url lands in the catch and returns null.
            s = URLEncoder.encode(url.replace(' ', '_'), "UTF-8");
        } catch (Throwable e) {
            LogTv.e(TAG, e);
            s = null;
        }

        return s;
    }

    /**
     * Falls back to the app_core_version resource when the package has no version name; a null
     * context gives "".
     */
    public static String getVersionName(Context context){
    	String version = "";
    	if(context != null){
    		PackageManager pm = context.getPackageManager();
    		PackageInfo pi = null;
    		try {
    			pi = pm.getPackageInfo(context.getPackageName(), 0);
    		} catch (Throwable t) {}
    		String appVer = (pi != null ? pi.versionName : "");
    		if (TextUtils.isEmpty(appVer))
    			appVer = context.getString(R.string.app_core_version);

    		version = appVer;
    	}
    	return version;
    }

    /**
     * The versionCode of this package, or 0 when it cannot be read.
     */
    public static int getVersionCode(Context context){
    	int code = 0;
    	try {
    		code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    	} catch (PackageManager.NameNotFoundException e) {
    		LogTv.e(TAG, e);
    	}
    	return code;
    }


    /**
     * Gives "name(code)", such as "1.2(12)", and falls back to the name alone when the package
     * lookup fails.
     */
    public static String getVersionNameFull(final Context ctx) {
        String appVer = null;

        try {
            final PackageManager pm = ctx.getPackageManager();
            final PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            appVer = (Util.getVersionName(ctx) + "(" + String.valueOf(pi.versionCode) + ")");
        } catch (PackageManager.NameNotFoundException e) {
            LogTv.e(TAG, e);
        }

        if (TextUtils.isEmpty(appVer)) {
            appVer = Util.getVersionName(ctx);
        }

        return appVer;
    }

    public static String getUriScheme(final String uri) {
        String scheme;
        if (TextUtils.isEmpty(uri))
            scheme = "";
        else {
            final int idx = uri.indexOf(':');
            if (idx <= 0)
                scheme = "";
            else
                scheme = uri.substring(0, idx);
        }

        return scheme;
    }

    public static void setHtmlAsText(final byte [] data, final WebView view, final int textColor, final int bgColor) throws UnsupportedEncodingException {
        // Decodes the bytes as UTF-8 before styling.
        String html = new String(data, "UTF-8");
        setHtmlAsText(html, view, textColor, bgColor);
    }

    /**
     * White is swapped for transparent so the view's background shows through. The text-colour
     * style goes just before the first "</head>" when that tag exists past index 0; otherwise the
     * input is wrapped as a body fragment. It colours both body text and table borders. Software
     * layering is switched on from API 11.
     */
    public static void setHtmlAsText(String html, final WebView view, final int textColor, final int bgColor) throws UnsupportedEncodingException {

        final int _bgColor = (bgColor == Color.WHITE ? Color.TRANSPARENT : bgColor);

        view.getSettings().setDefaultTextEncodingName("UTF-8");

        int headerTagIndex = html.indexOf("</head>");
        String newDoc;
        String style = "<style type=\"text/css\">body{color: " + colorToHex(textColor) + ";} table{border-color: " + colorToHex(textColor) + ";}</style>";

        if (headerTagIndex > 0) {
            StringBuilder sb = new StringBuilder(html);
            sb.insert(headerTagIndex, style);
            newDoc = sb.toString();
        }
        else
            newDoc = "<html><head>" + style + "</head><body>" + html + "</body></html>";

        view.loadData(newDoc, "text/html; charset=UTF-8", "UTF-8");
        view.setBackgroundColor(_bgColor);

        if(Build.VERSION.SDK_INT >= 11){
            view.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Drops alpha and prints six hex digits: 0x80FF8800 gives "#FF8800".
     */
    private static String colorToHex(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }


    final static byte [][] ENCODED = {
            toBytes(""),
            toBytes("")
    };
    /**
     * ISO-8859-1 maps each char 0–255 to one byte, and Java requires every runtime to support it,
     * hence AssertionError rather than a checked error.
     */
    private static byte [] toBytes(final String text) {
        try {
            return text.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    private static final String GP_TAG = "GooglePlayUtil";

    /**
     * Returns 9 when the Play Store package is absent and 1 when Play services is absent. It
     * returns 2 when Play services' versionCode is below 3101000, 3 when it is installed but
     * disabled, and 0 otherwise. The checks run in that order, so the first failure wins.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        final PackageManager pm = context.getPackageManager();

        try {
            pm.getPackageInfo("com.android.vending", 64);
        } catch (PackageManager.NameNotFoundException e) {
            LogTv.w(GP_TAG, "Google Play Store is missing.");
            return 9;
        }

        final PackageInfo gmsPackageInfo;
        try {
            gmsPackageInfo = pm.getPackageInfo("com.google.android.gms", 64);
        } catch (PackageManager.NameNotFoundException e) {
            LogTv.w(GP_TAG, "Google Play services is missing.");
            return 1;
        }

        if (gmsPackageInfo.versionCode < 3101000) {
            LogTv.w(GP_TAG, "Google Play services out of date.  Requires 3101000 but found " + gmsPackageInfo.versionCode);
            return 2;
        } else {
            final ApplicationInfo gmsAppInfo;
            try {
                gmsAppInfo = pm.getApplicationInfo("com.google.android.gms", 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.wtf(GP_TAG, "Google Play services missing when getting application info.");
                e.printStackTrace();
                return 1;
            }

            return !gmsAppInfo.enabled ? 3 : 0;
        }
    }

    /**
     * Returns whichever candidate array equals the package's only signature. It returns null if
     * there is not exactly one signature, if that certificate cannot be parsed or is outside its
     * validity period, or if no candidate matches.
     */
    private static byte[] getSignatureInfo(final PackageInfo paramPackageInfo, final byte[]... paramVarArgs) {
        final CertificateFactory localCertificateFactory;
        try {
            localCertificateFactory = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            LogTv.w(GP_TAG, "Could not get certificate instance.");
            return null;
        }

        // A package with no signatures also takes the "more than one signature" branch, since only
        // a length of exactly 1 passes.
        if (paramPackageInfo.signatures.length == 1) {
            ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(paramPackageInfo.signatures[0].toByteArray());
            final X509Certificate localX509Certificate;
            try {
                localX509Certificate = (X509Certificate)localCertificateFactory.generateCertificate(localByteArrayInputStream);
            } catch (CertificateException e) {
                LogTv.w(GP_TAG, "Could not generate certificate.");
                return null;
            }

            try {
                localX509Certificate.checkValidity();
            } catch (CertificateExpiredException e) {
                LogTv.w(GP_TAG, "Certificate has expired.");
                return null;
            } catch (CertificateNotYetValidException e) {
                LogTv.w(GP_TAG, "Certificate is not yet valid.");
                return null;
            }

            final byte[] signatureBytes = paramPackageInfo.signatures[0].toByteArray();
            for (int i = 0; i < paramVarArgs.length; i++) {
                final byte[] bs = paramVarArgs[i];
                if (Arrays.equals(bs, signatureBytes)) {
                    return bs;
                }
            }


            if (Log.isLoggable(GP_TAG, 2)) {
                LogTv.v(GP_TAG, "Signature not valid.  Found: \n" + Base64.encodeToString(signatureBytes, 0));
            }
            return null;
        } else {
            LogTv.w(GP_TAG, "Package has more than one signature.");
            return null;
        }
    }

    /**
     * Composites color1 over color2 ("source over"). Half-transparent white over opaque black
     * gives A = 0.5 + 1×0.5 = 1, so each channel is 255×0.5 / 1, truncated to 127. When both
     * alphas are 0, A is 0 and each channel becomes 0/0 = NaN, which casts to 0.
     */
    public static int blend(int color1, int color2) {
        int[] argb1 = { Color.alpha(color1), Color.red(color1), Color.green(color1), Color.blue(color1) };
        int[] argb2 = { Color.alpha(color2), Color.red(color2), Color.green(color2), Color.blue(color2) };

        double Sa = argb1[0] / 255.0; // 1 byte to 0..1
        double Da = argb2[0] / 255.0;

        // Color1 is composited over color2. Channels are weighted by alpha and divided by the
        // result alpha, so they stay within 0..255.
        double A = Sa + Da * (1 - Sa);
        int color =  Color.argb(
                (int)(A * 255.0), // alpha
                (int)((argb1[1] * Sa + argb2[1] * Da * (1 - Sa)) / A), // red
                (int)((argb1[2] * Sa + argb2[2] * Da * (1 - Sa)) / A), // green
                (int)((argb1[3] * Sa + argb2[3] * Da * (1 - Sa)) / A)); // blue

        return color;

    }

    /**
     * The same colour with red, green and blue scaled by 0.8; alpha is kept.
     */
    public static int darker(int color) {
        final float factor = 0.8f;
        // Channels are truncated, not rounded: 255 × 0.8f becomes 204.
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * factor),
                (int) (Color.green(color) * factor), (int) (Color.blue(color) * factor));
    }

    /**
     * True when the current locale is written right to left.
     */
    public static boolean isRTL() {
        return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Below API 11, View has no setAlpha, so the nineoldandroids AnimatorProxy wrapper applies the
     * alpha instead.
     */
    public static void setAlpha(final View view, float alpha){
        if(view != null){
            if(Build.VERSION.SDK_INT >= 11){
                view.setAlpha(alpha);
            } else {
            	AnimatorProxy.wrap(view).setAlpha(alpha);
            }
        }
    }

    /**
     * Only a missing or null value is replaced by defVal; an empty string is returned as is.
     */
    public static String getStringFromBundle(final Bundle bundle, final String key, final String defVal) {
        String url = bundle.getString(key);
        if (url == null) url = defVal;
        return url;
    }
    
    /**
     * A null str becomes the text "null". A longer string keeps maxLen − 3 characters plus "..",
     * so "abcdefgh" with 6 gives "abc..", 5 characters. When cutting happens, maxLen must be at
     * least 3 for substring's end index to be valid.
     */
    public static String cutString(final String str, final int maxLen) {
    	String res = String.valueOf(str);
		if (maxLen > 0 && res.length() > maxLen)
			res = res.substring(0, maxLen - 3) + "..";
		return res;
    }
}
