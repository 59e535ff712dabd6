/*
 * Helpers that read the registration settings from SharedPreferences and turn them into display
 * summaries, the server's birthday string and validity checks. Keys come from string resources, so
 * every reader takes Resources. The birthday is kept as a long of epoch millis, and getBirthday
 * accepts only a Long value, so handleOldBirthdayFormat must run before a string left in the old
 * form can count. isRegistrationValid combines the email, birthday and gender checks.
 */
package com.talnemex.baselib.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.talnemex.baselib.R;
import com.talnemex.utils.Email;
import com.talnemex.utils.Gender;
import com.talnemex.utils.PreferenceUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Reads and checks the registration preferences: email, birthday (stored as millis) and gender.
 */
public final class RegistrationUtils {
	/**
	 * Birthday as sent to the server; older versions stored it as a string in this form.
	 */
	private static final String BIRTHDAY_FORMAT = "yyyy.MM.dd";
	private static final int MIN_BIRTH_YEAR = 1900;
	/**
	 * Marker for no usable birthday; it lies far below the 1900 floor, so isBirthDateValid always
	 * rejects it.
	 */
	private static final long NO_BIRTHDAY = Long.MIN_VALUE;

	private RegistrationUtils() {
	}

	public static String getEmailSummary(SharedPreferences prefs, Resources res) {
		return prefs.getString(res.getString(R.string.preferences_email), "");
	}

	public static String getBirthdaySumaryString(SharedPreferences prefs, Resources res) {
		final long birthday = getBirthday(prefs, res);
		// Formats with the default locale's long date style; a missing or invalid birthday gives
		// an empty string, not null.
		return isBirthDateValid(birthday) ? DateFormat.getDateInstance(DateFormat.LONG).format(new Date(birthday)) : "";
	}

	public static String getGenderSummary(SharedPreferences prefs, Resources res) {
		final Gender gender = Gender.parse(prefs.getString(res.getString(R.string.preferences_gender), null));
		// A missing gender reaches Gender.parse as null; an invalid result gives an empty summary,
		// which isRegistrationValid treats as no gender.
		return gender.isValid() ? gender.getGenderLocalized(res) : "";
	}

	/**
	 * @return the birthday in the server's form, or null when none valid is stored
	 */
	public static String getBirthdayServerFormat(SharedPreferences prefs, Resources res) {
		final long birthday = getBirthday(prefs, res);
		return isBirthDateValid(birthday) ? new SimpleDateFormat(BIRTHDAY_FORMAT, Locale.US).format(new Date(birthday)) : null;
	}

	/**
	 * Older versions kept the birthday as a string; it is converted to the millis that
	 * PreferencePickerBirthday persists, or dropped when it cannot be read.
	 */
	public static void handleOldBirthdayFormat(SharedPreferences prefs, Resources res) {
		final String key = res.getString(R.string.preferences_birthday);
		// getAll is read instead of getLong, since getLong throws ClassCastException when the
		// stored value is a string.
		final Object value = prefs.getAll().get(key);
		if (value instanceof String) {
			final SharedPreferences.Editor editor = prefs.edit().remove(key);
			try {
				// On a parse failure the put is skipped, so the commit leaves the key removed; for
				// example "1985.03.14" becomes local midnight of that day in millis.
				editor.putLong(key, new SimpleDateFormat(BIRTHDAY_FORMAT, Locale.US).parse((String) value).getTime());
			} catch (ParseException ignored) {
			}
			editor.commit();
		}
	}

	public static boolean isBirthDateValid(long millis) {
		final Calendar earliest = Calendar.getInstance();
		earliest.clear();
		// clear() zeroes the time fields, so the floor is midnight of 1 January 1900 in the
		// default time zone; the ceiling is now, so future dates fail.
		earliest.set(MIN_BIRTH_YEAR, Calendar.JANUARY, 1);
		return millis >= earliest.getTimeInMillis() && millis <= System.currentTimeMillis();
	}

	public static boolean isEmailValid(String email) {
		return Email.parse(email).isValid();
	}

	/**
	 * Registration is complete when email, birthday and gender are all valid.
	 */
	public static boolean isRegistrationValid(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final Resources res = context.getResources();
		return isEmailValid(getEmailSummary(prefs, res))
				&& isBirthDateValid(getBirthday(prefs, res))
				&& !TextUtils.isEmpty(getGenderSummary(prefs, res));
	}

	/**
	 * The user's account info is the login and password entered in the sign-in dialog.
	 */
	public static boolean isUserAccountInfoValid(Context context) {
		return !TextUtils.isEmpty(PreferenceUtil.getString("userName"))
				&& !TextUtils.isEmpty(PreferenceUtil.getString("userPass"));
	}

	private static long getBirthday(SharedPreferences prefs, Resources res) {
		final Object value = prefs.getAll().get(res.getString(R.string.preferences_birthday));
		return value instanceof Long ? (Long) value : NO_BIRTHDAY;
	}
}
