/*
 * Computes a lowercase hexadecimal SHA-1 of a string encoded as ISO-8859-1, returning null for
 * empty input or on failure; the two-argument form substitutes a fallback value.
 */
package com.talnemex.utils;

import android.text.TextUtils;

import java.security.MessageDigest;

public class SimpleSHA1 {
	private static String convertToHex(final byte[] data) {
		final StringBuilder buf = new StringBuilder();
		for (final byte b : data) {
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0;

			do {
				// Runs twice per byte, high nibble first, so byte 0xA3 gives "a3".
				buf.append(0 <= halfbyte && halfbyte <= 9 ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
				halfbyte = b & 0x0F;
			} while (two_halfs++ < 1);
		}
		return buf.toString();
	}

	public static String SHA1(final String text) {
		if (TextUtils.isEmpty(text)) {
			return null;
		}
		else {
			String sha1 = null;
			try {
				final MessageDigest md = MessageDigest.getInstance("SHA-1");
				// ISO-8859-1 yields one byte per character, so text.length() covers every byte.
				md.update(text.getBytes("iso-8859-1"), 0, text.length());
				final byte[] sha1hash = md.digest();
				sha1 = convertToHex(sha1hash);

			} catch (final Exception e) {
				e.printStackTrace();
			}
			return sha1;
		}
	}

	public static String SHA1(final String text, final String onError) {
		final String res = SHA1(text);
		return TextUtils.isEmpty(res) ? onError : res;
	}

}
