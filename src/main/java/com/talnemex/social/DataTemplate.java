/*
 * Fills a text template with named parameters. The constructor parses the template once into a
 * MessageFormat pattern whose numbered placeholders refer to expression objects. Bracketed parts
 * containing ":SECTION" become nested templates, and "$NAME:…$" variables become parameter
 * lookups. getString formats against the current parameter map, so setters may run any number of
 * times between calls. A section renders only when at least one parameter inside it has a value.
 */
package com.talnemex.social;

import android.text.TextUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataTemplate
{

	private final static Pattern patternVariables;
	private final static Pattern patternVariablesWoQuates;
	private final static Pattern patternSection;
	static
	{
		// For "$CH_NAME:QUOTES$", group 1 is "CH_NAME" and the whole match is the attached text
		// that is checked for ":QUOTES".
		final String regExName = "([^\\$:]*)";
		final String regExAttached = "[^$]*";
		final String regExVariable = "\\$" + regExName + ":" + regExAttached + "\\$";
		patternVariablesWoQuates = Pattern.compile(regExVariable);

		patternVariables = Pattern.compile(regExVariable);

		// "Watch $CH_NAME:$[ - $CH_CAST:SECTION$]" becomes the pattern "Watch {1}{0}" with the
		// nested section " - {0}". With an empty CH_CAST this renders "Watch News".
		final String regExSection = "\\[([^\\]]*:SECTION[^\\]]*)\\]";
		patternSection = Pattern.compile(regExSection);

	}

	private static final String PARAMETER_TALNEMEX_HASH = "TALNEMEX_HASH";
	private static final String PARAMETER_CH_CAST = "CH_CAST";
	private static final String PARAMETER_CH_NAME = "CH_NAME";

	private interface ITemplateExpression
	{
		public String toString();
		public boolean isEmpty();
	}

	private class ExpressionParam implements ITemplateExpression
	{

		private final String mParamName;
		private final boolean mIsQuotes;
		private final static String QUOTES = ":QUOTES";

		public ExpressionParam(String paramName, String attached)
		{
			mParamName = paramName;
			// Quoting wraps only non-empty values in single quotes, and an empty value stays "".
			mIsQuotes = attached.contains(QUOTES);
		}

		@Override
		public String toString()
		{
			String res = mParams.get(mParamName);
			if(TextUtils.isEmpty(res)){
				res = "";
			}else if(mIsQuotes) {
				res = "'" + res + "'";
			}
			return res;
		}

		@Override
		public boolean isEmpty()
		{
			final String res = mParams.get(mParamName);
			return TextUtils.isEmpty(res);
		}

	}

	private class ExpressionString implements ITemplateExpression
	{
		protected final List<ITemplateExpression> mExpressions = new ArrayList<ITemplateExpression>();

		private final MessageFormat mTemplateString;
		private final boolean isEmpty;

		public ExpressionString(final String template)
		{

			Matcher m = patternSection.matcher(template);

			String modif_string = template;
			while(m.find())
			{
				final String selectionArea = m.group(0);
				final String group = m.group(1);
				// Replacement is textual, so repeated identical text all takes the first index.
				modif_string = modif_string.replace(selectionArea, "{" + mExpressions.size() + "}");
				mExpressions.add(new ExpressionSectionString(group));
			}

			// Runs on the string with sections already replaced, so variables inside a section
			// belong only to that section's own expression.
			m = patternVariables.matcher(modif_string);

			while(m.find())
			{
				final String expression = m.group(0);
				final String paramName = m.group(1);
				modif_string = modif_string.replace(expression, "{" + mExpressions.size() + "}");
				mExpressions.add(new ExpressionParam(paramName, expression));
			}

			// Checks the pattern after placeholders replaced the variables, so a template made
			// only of variables is not empty here.
			isEmpty = TextUtils.isEmpty(modif_string);
			// Leftover literal text is MessageFormat syntax, so single quotes and braces in a
			// template are not copied as written.
			mTemplateString = new MessageFormat(modif_string);
		}

		@Override
		public String toString()
		{
			// MessageFormat calls toString on each expression object, which resolves parameters at
			// this moment.
			String res = mTemplateString.format(mExpressions.toArray());
			return res;
		}

		@Override
		public boolean isEmpty()
		{
			if(!isEmpty)
			{
				for (ITemplateExpression expr : mExpressions)
				{
					if (!expr.isEmpty())
						return false;
				}
			}
			return true;
		}

	}

	private class ExpressionSectionString extends ExpressionString
	{

		public ExpressionSectionString(String template)
		{
			super(template);
		}

		public String toString()
		{
			// An empty section, with no non-empty parameter inside, contributes "" instead of its
			// literal text.
			return super.isEmpty() ? "" : super.toString();
		}


	}

	/**
	 * Inner expression classes read this map, so one value applies at every nesting level.
	 */
	protected final Map<String, String> mParams = new HashMap<String, String>();

	@SuppressWarnings("UnusedDeclaration")
	public void setChCast(String chCast)
	{
		mParams.put(PARAMETER_CH_CAST, chCast);
	}

	@SuppressWarnings("UnusedDeclaration")
	public void setChName(String chName)
	{
		mParams.put(PARAMETER_CH_NAME, chName);
	}

	@SuppressWarnings("UnusedDeclaration")
	public void setHash(String spbHash)
	{
		mParams.put(PARAMETER_TALNEMEX_HASH, spbHash);
	}

	/**
	 * Lets subclasses set names beyond the three fixed ones.
	 */
	protected void setParameter(String name, String value)
	{
		mParams.put(name, value);
	}

	private final ITemplateExpression mExpression;

	public DataTemplate(String expression)
	{
		mExpression = new ExpressionString(expression);
	}


	public String getString()
	{
		return mExpression.toString();
	}

	/**
	 * Keeps the keys but blanks the values, and blank values render the same as missing ones.
	 */
	public void clearParameters() {
		Iterator<Map.Entry<String, String>> it = mParams.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			entry.setValue("");
		}
	}

}
