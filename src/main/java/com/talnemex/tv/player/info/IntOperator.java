/*
 * Integer comparison rules such as ">=21" or "17": each statement becomes an operator code and an
 * Integer, compared by subtraction through BaseOperator.fits.
 */
package com.talnemex.tv.player.info;

import java.util.Comparator;

public final class IntOperator extends BaseOperator<Integer> {
	
	private static final Comparator<Integer> COMPARATOR = new Comparator<Integer>() {

		@Override
		public int compare(Integer lhs, Integer rhs) {
			return lhs.intValue() - rhs.intValue();
		}
	};
	
	private IntOperator(int operator, Integer value) {
		super(operator, value);
	}

	@Override
	protected Comparator<Integer> getComparator() {
		return COMPARATOR;
	}

	private static final IntOperator[] DEFAULT_ARRAY = {};
	
	public static IntOperator[] parse(String[] statements) {
		IntOperator[] res;
		// Null or empty input gives the shared empty array, which Filter treats as no restriction.
		if (statements == null || statements.length == 0) {
			res = DEFAULT_ARRAY;
		} else {
			int l = statements.length;
			res = new IntOperator[l];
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
	
	public static IntOperator parse(String statement) {
		IntOperator res;
		try {
			final int oper = parseOperator(statement);
			final String valueStr = extractValue(statement, oper);
			// A value like "abc" throws here, and the catch turns the rule into CODE_FALSE with 0,
			// which never fits.
			final int value = Integer.parseInt(valueStr);
			res = new IntOperator(oper, value);
		} catch (Exception ex) {
			ex.printStackTrace();
			res = new IntOperator(CODE_FALSE, 0);
		}
		return res;
	}
}
