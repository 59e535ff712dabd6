/*
 * Fills a text template from named string parameters, and drops optional bracketed sections whose
 * parameters are all empty. The constructor parses the template once into a MessageFormat pattern
 * with numbered placeholders and a matching list of expression objects. getString formats that
 * pattern with those expressions, and each one reads the current parameter map when rendered.
 * Parameters can therefore change between calls without reparsing.
 */
package com.talnemex.utils;

import android.text.TextUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataTemplate {
    private static final String PARAMETER_CH_CAST = "CH_CAST";
    private static final String PARAMETER_CH_NAME = "CH_NAME";
    private static final String PARAMETER_TALNEMEX_HASH = "TALNEMEX_HASH";

    /**
     * Matches a bracketed section whose body contains ":SECTION" and captures the body without the
     * brackets. Since the body excludes ']', sections cannot nest.
     */
    private static final Pattern PATTERN_SECTON = Pattern.compile("\\[([^\\]]*:SECTION[^\\]]*)\\]");
    /**
     * Matches "$NAME:anything$" and captures NAME. The text after the colon carries flags such as
     * ":QUOTES" or ":SECTION".
     */
    private static final Pattern PATTERN_VARIABLES = Pattern.compile("\\$([^\\$:]*):[^$]*\\$");
    private static final Pattern PATTERN_VARIABLES_WO_QUOTES = Pattern.compile("\\$([^\\$:]*):[^$]*\\$");

    protected final Map<String, String> mParams = new HashMap<String, String>();
    private final ITemplateExpression mExpression;

    public DataTemplate(String template) {
        mExpression = new ExpressionString(template);
    }

    public void setChCast(String value) {
        mParams.put(PARAMETER_CH_CAST, value);
    }

    public void setChName(String value) {
        mParams.put(PARAMETER_CH_NAME, value);
    }

    public void setHash(String value) {
        mParams.put(PARAMETER_TALNEMEX_HASH, value);
    }

    public void setParameter(final String paramName, final String value) {
        mParams.put(paramName, value);
    }

    public String getString() {
        return mExpression.toString();
    }

    /**
     * Keeps every key but blanks its value, which makes each such parameter count as empty for
     * sections.
     */
    public void clearParameters() {
        for (Map.Entry<String, String> entry : mParams.entrySet()) {
            entry.setValue("");
        }
    }

    private interface ITemplateExpression {
        @Override
        String toString();

        boolean isEmpty();
    }

    private class ExpressionString implements ITemplateExpression {
        private final MessageFormat mTemplateString;
        private final boolean isEmpty;
        protected final List<ITemplateExpression> mExpressions = new ArrayList<ITemplateExpression>();

        public ExpressionString(String template) {

            // split into sections
            Matcher m = PATTERN_SECTON.matcher(template);
            // The matcher keeps scanning the original string while replace swaps every copy of the
            // match, so a repeated expression shares the first placeholder number.
            while (m.find()) {
                final String selectionArea = m.group(0);
                final String s = m.group(1);

                // For "id[&n=$CH_NAME:SECTION$]" the outer pattern becomes "id{0}" and the body
                // "&n=$CH_NAME:SECTION$" is parsed as its own template, so its variables never
                // reach the outer variable pass.
                template = template.replace(selectionArea, '{' + Integer.toString(mExpressions.size()) + '}');
                mExpressions.add(new ExpressionSectionString(s));
            }

            // split into variables
            m = PATTERN_VARIABLES.matcher(template);
            while (m.find()) {
                final String expression = m.group(0);
                final String paramName = m.group(1);

                // For "a=$CH_NAME:QUOTES$" the pattern becomes "a={0}", and with CH_NAME set to x
                // the output is "a='x'".
                template = template.replace(expression, '{' + Integer.toString(mExpressions.size()) + '}');
                mExpressions.add(new ExpressionParam(paramName, expression));
            }

            isEmpty = TextUtils.isEmpty(template);
            // The remaining literal text is a MessageFormat pattern, so apostrophes and braces in
            // the template keep their MessageFormat meaning. Parameter values are passed as
            // arguments and are not affected.
            mTemplateString = new MessageFormat(template);
        }

        @Override
        public String toString() {
            // MessageFormat renders each expression object through its toString, which looks up
            // the current parameter values.
            return mTemplateString.format(mExpressions.toArray());
        }

        @Override
        public boolean isEmpty() {
            // The field is true only for an empty template. Otherwise the expression counts as
            // empty when every nested expression is, so literal text alone never keeps a section.
            if (!isEmpty) {
                for (ITemplateExpression expr : mExpressions) {
                    if (!expr.isEmpty()) {
                        return false;
                    }
                }
                return true;
            }
            return true;
        }
    }

    private class ExpressionSectionString extends ExpressionString {

        public ExpressionSectionString(String template) {
            super(template);
        }


        @Override
        public String toString() {
            // With the section from the example above, "&n=x" is emitted while CH_NAME is x, and
            // nothing at all once it is empty.
            return super.isEmpty() ? "" : super.toString();
        }
    }


    private class ExpressionParam implements ITemplateExpression {
        private static final String QUOTES = ":QUOTES";
        private final boolean mIsQuotes;
        private final String mParamName;

        public ExpressionParam(String paramName, String expression) {
            mParamName = paramName;
            // A non-empty value is wrapped in single quotes only when the expression text contains
            // ":QUOTES". An empty or missing value renders as an empty string without quotes.
            mIsQuotes = expression.contains(QUOTES);
        }

        @Override
        public String toString() {
            String s = mParams.get(mParamName);
            if (TextUtils.isEmpty(s)) {
                s = "";
            } else {
                if (mIsQuotes) {
                    s = '\'' + s + '\'';
                }
            }
            return s;
        }

        @Override
        public boolean isEmpty() {
            final String s = mParams.get(mParamName);
            return TextUtils.isEmpty(s);
        }
    }
}
