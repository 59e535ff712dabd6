/*
 * Parses dotted numeric versions such as "1.2.3" and comparison statements like ">=1.2" built on
 * them. Each statement becomes an operator code plus an int array, and BaseOperator.fits tests a
 * version with the part-by-part comparator here. A statement that cannot be read becomes a
 * CODE_FALSE operator, which never fits.
 */
package com.talnemex.tv.player.info;

import android.text.TextUtils;

import java.util.Comparator;

public class ArrayOperator extends BaseOperator<int[]> {
	
	private static final String SPLIT_OPERATOR = "\\.";
	
	/**
	 * Compares part by part as numbers, not as text: [1,10] is greater than [1,9] because 10 - 9 =
	 * 1 at index 1.
	 */
	private static final Comparator<int[]> COMPARATOR = new Comparator<int[]>() {

		@Override
		public int compare(int[] lhs, int[] rhs) {
			final int lLen = lhs.length;
			final int rLen = rhs.length;
			final int min = Math.min(lLen, rLen);
			int diff;
			for (int i = 0; i < min; i++) {
				diff = lhs[i] - rhs[i];
				if (diff != 0) {
					return diff;
				}
			}
			// Missing trailing parts count as zero: [1,2] vs [1,2,3] gives -1, [1,2] vs [1,2,0]
			// compares equal.
			if (lLen > rLen) {
				int d;
				for (int i = min; i < lLen; i++) {
					d = lhs[i];
					if (d > 0) {
						return 1;
					}
				}
			} else if (lLen < rLen) {
				int d;
				for (int i = min; i < rLen; i++) {
					d = rhs[i];
					if (d > 0) {
						return -1;
					}
				}
			}
			return 0;
		}
	};
	
	/**
	 * Returned by parseValue for unreadable input; parse recognises it by reference, so it must
	 * stay a single shared instance.
	 */
	private static final int[] DEFAULT_VALUE = {};
	private static final ArrayOperator[] DEFAULT_ARRAY = {};
	
	protected ArrayOperator(int operator, int[] value) {
		super(operator, value);
	}

	@Override
	protected Comparator<int[]> getComparator() {
		return COMPARATOR;
	}
	
	public static ArrayOperator[] parse(String[] statements) {
		ArrayOperator[] res;
		// A null or empty list yields the shared empty array, which Filter.checkFilterFail treats
		// as no restriction.
		if (statements == null || statements.length == 0) {
			res = DEFAULT_ARRAY;
		} else {
			int l = statements.length;
			res = new ArrayOperator[l];
			try {
				for (int i = 0; i < l; i++) {
					res[i] = parse(statements[i]);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				res = DEFAULT_ARRAY;
			}
		}
		return res;
	}
	
	public static ArrayOperator parse(String statement) {
		ArrayOperator res;
		try {
			final int oper = parseOperator(statement);
			String value = extractValue(statement, oper);
			int[] val = parseValue(value);
			// parseValue gives the empty default for a value it cannot read.
			res = new ArrayOperator(val == DEFAULT_VALUE ? CODE_FALSE : oper, val);
		} catch (Exception ex) {
			res = new ArrayOperator(CODE_FALSE, DEFAULT_VALUE);
		}
		return res;
	}
	
	public static int[] parseValue(final String value) {
		int[] result;
		if (TextUtils.isEmpty(value)) {
			result = DEFAULT_VALUE;
		} else {
			// The dot is escaped because split takes a regular expression; "1.2.3" gives
			// ["1","2","3"].
			final String[] vals = value.split(SPLIT_OPERATOR);
			if (vals == null || vals.length == 0) {
				result = DEFAULT_VALUE;
			} else {
				try {
					final int l = vals.length;
					result = new int[l];
					for (int i = 0; i < l; i++) {
						// Any non-numeric part, as in "1.2b", turns the whole value into the empty
						// default.
						result[i] = Integer.parseInt(vals[i]);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					result = DEFAULT_VALUE;
				}
			}
		}
		return result;
	}
}
