/*
 * Base for a single comparison statement. parseOperator reads the leading operator, extractValue
 * strips it off, and subclasses turn the rest into a typed value compared with their own
 * comparator. fits then tests a candidate against that stored value.
 */
package com.talnemex.tv.player.info;

import java.util.Comparator;

public abstract class BaseOperator<T> {
	
	protected static final int CODE_FALSE 				= 0x0;
	protected static final int CODE_LESS 				= 0x1; // <
	protected static final int CODE_LESS_AND_EQUALS 	= 0x2; // <=
	protected static final int CODE_MORE 				= 0x3; // >
	protected static final int CODE_MORE_AND_EQUALS 	= 0x4; // >=
	protected static final int CODE_EQUALS 				= 0x5;
	
	protected final int mOperator;
	private final T mValue;
	
	protected BaseOperator(final int operator, final T value) {
		mOperator = operator;
		mValue = value;
	}
	
	public boolean fits(T value) {
		boolean result = false;
		
		final int oper =  mOperator;
		// CODE_FALSE, used for unreadable statements, never fits any value.
		if (oper != CODE_FALSE) {
			final Comparator<T> comp = getComparator();
			// The stored value is on the left, so compare < 0 means the candidate is larger.
			// Example: ">=21" against 23 gives 21 - 23 = -2, and CODE_MORE_AND_EQUALS then fits.
			final int compare = comp.compare(mValue, value);
			if (compare == 0) {
				if (oper == CODE_EQUALS || oper == CODE_LESS_AND_EQUALS || oper == CODE_MORE_AND_EQUALS) {
					result = true;
				}
			} else if (compare < 0) {
				if (oper == CODE_MORE || oper == CODE_MORE_AND_EQUALS) {
					result = true;
				}
			}  else if (oper == CODE_LESS || oper == CODE_LESS_AND_EQUALS) {
				result = true;
			}
		}
		return result;
	}

	protected abstract Comparator<T> getComparator();
	
	protected static final int parseOperator(final String statement) {
		int res;
		// Two-character operators are tested first; otherwise "<=5" would match "<" and leave "=5"
		// as the value.
		if (statement.startsWith("<=")) {
			res = CODE_LESS_AND_EQUALS;
		} else if (statement.startsWith(">=")) {
			res = CODE_MORE_AND_EQUALS;
		} else if (statement.startsWith("<")) {
			res = CODE_LESS;
		} else if (statement.startsWith(">")) {
			res = CODE_MORE;
		} else {
			res = CODE_EQUALS;
		}
		return res;
	}
	
	protected static String extractValue(final String statement, final int operator) {
		String value; 
		switch (operator) {
			case CODE_LESS_AND_EQUALS:
			case CODE_MORE_AND_EQUALS:
				value = statement.substring(2);
				break;
			case CODE_LESS:
			case CODE_MORE:
				value = statement.substring(1);
				break;
			default:
				// With no leading < or >, every '=' is removed, so "=5", "==5" and "5" all read as
				// 5 under CODE_EQUALS.
				value = statement.replace("=", "");
		}
		return value.trim();
	}
	
	@Override
	public String toString() {
		return  "BaseOperator [mOperator=" + mOperator + ", mValue=" + mValue + "]";
	} 
}
