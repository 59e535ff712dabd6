/*
 * Turns one purchase broadcast into two Google Analytics hits, a transaction and a single item,
 * both keyed by the "ord" extra as transaction id. The price comes in "val" as a display string.
 * The nested Price class splits it into a number and a currency, guessing the decimal and grouping
 * separators. It maps the currency text to an ISO code when some locale's currency symbol matches
 * it.
 */
package com.talnemex.googleanalytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Currency;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EcommerceTracker extends BroadcastReceiver {
    private static final String DEFAULT_CATEGORY = "In-app Subscription";

    @Override
    public void onReceive(Context context, Intent intent) {
        Tracker tracker = TvTracker.getTracker();
        if (tracker != null) {
            // A "val" extra without a parsable number yields no price, and no hit is sent.
            final Price price = Price.parsePrice(intent.getStringExtra("val"));
            if (price == null) {
                return;
            }
            // Tax and shipping are fixed at zero, so the revenue equals the one item's price.
            tracker.send(new HitBuilders.TransactionBuilder()
                    .setTransactionId(intent.getStringExtra("ord"))
                    .setAffiliation(DEFAULT_CATEGORY)
                    .setRevenue(price.value)
                    .setTax(0)
                    .setShipping(0)
                    .setCurrencyCode(price.currency)
                    .build()
            );
            // Quantity is fixed at one, so this item's price matches the revenue of the
            // transaction sent above under the same order id.
            tracker.send(new HitBuilders.ItemBuilder()
                    .setTransactionId(intent.getStringExtra("ord"))
                    .setName(intent.getStringExtra("labl"))
                    .setSku(intent.getStringExtra("sku"))
                    .setCategory(DEFAULT_CATEGORY)
                    .setPrice(price.value)
                    .setQuantity(1)
                    .setCurrencyCode(price.currency)
                    .build()
            );
        }
    }

    /**
     * Holds the parse result: value and currency feed the hits, while pattern and decimalFormat
     * are used only by toString to rebuild a display string.
     */
    private static class Price {
        private double value;
        private String currency;
        private String pattern;
        private DecimalFormat decimalFormat;

        /**
         * Walks every available locale and returns the ISO code of the first currency whose symbol
         * ends the given text, or null if none does. Locales with no currency make
         * Currency.getInstance throw, and those are skipped. When several currencies share a
         * symbol, locale order decides which one wins.
         */
        private static String findLocalCurrency(String price) {
            final Locale[] locales = Locale.getAvailableLocales();
            for (Locale locale : locales) {
                try {
                    final Currency currency = Currency.getInstance(locale);
                    if (price.endsWith(currency.getSymbol())) {
                        return currency.getCurrencyCode();
                    }
                } catch (Exception ignored) {

                }
            }
            return null;
        }

        /**
         * Guesses the decimal separator from a comma two or three places from the end. Example:
         * "1.234,56" becomes "1234.56": the comma marks the decimals and earlier dots are dropped
         * as grouping.
         */
        private static String currencyToDecimalFormat(String value, Price price) {
            char decSeparator = '.';
            char delimiter = 0;
            // Text shorter than three characters skips separator guessing and keeps '.' as the
            // decimal separator.
            if (value.length() >= 3) {
                final char[] chars = value.toCharArray();
                // A comma second from the end ("12,5") or third from the end ("12,50") is taken as
                // the decimal separator and turned into a dot.
                if (chars[chars.length - 2] == ',') {
                    decSeparator = ',';
                    chars[chars.length - 2] = '.';
                } else if (chars[chars.length - 3] == ',') {
                    decSeparator = ',';
                    chars[chars.length - 3] = '.';
                }
                value = new String(chars);
                if (decSeparator == ',') {
                    final int dot = value.lastIndexOf('.');
                    // Every dot before the new decimal dot was a grouping separator and is
                    // removed, keeping the decimal part intact.
                    value = value.substring(0, dot).replace(".", "") + value.substring(dot);
                }
            }

            // Any comma or space left now is a grouping separator. For example, "1,234.56" becomes
            // "1234.56" with ',' recorded for formatting.
            if (value.contains(",")) {
                delimiter = ',';
                value = value.replaceAll(",", "");
            } else if (value.contains(" ")) {
                delimiter = ' ';
                value = value.replaceAll(" ", "");
            }

            final DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
            if (delimiter != 0) {
                // The display format groups digits only when the input had a grouping separator,
                // and it always shows two decimals.
                price.decimalFormat = new DecimalFormat("###,###.00");
                decimalFormatSymbols.setGroupingSeparator(delimiter);
            } else {
                price.decimalFormat = new DecimalFormat("######.00");
            }
            decimalFormatSymbols.setDecimalSeparator(decSeparator);
            price.decimalFormat.setDecimalFormatSymbols(decimalFormatSymbols);
            // The result always uses '.' for decimals, which Double.parseDouble needs.
            return value.replaceAll(",", "");
        }

        public static Price parsePrice(String priceFromGoogle) {
            final Price price = new Price();
            final StringBuilder patternBuilder = new StringBuilder();
            // A match is one to three digits followed by at least one more digit, comma, dot or
            // whitespace. It can therefore swallow trailing spaces, and a lone digit such as "$5"
            // does not match, so parsePrice returns null.
            final Pattern pattern = Pattern.compile("(?:[0-9]{1,3})(?:[0-9,.\\s]+)");
            if (priceFromGoogle == null) {
                return null;
            }
            final Matcher matcher = pattern.matcher(priceFromGoogle);
            if (!matcher.find()) {
                return null;
            }
            final String priceString = matcher.group();
            // Example: "4.99 €" matches "4.99 " at index 0, so the currency is the rest, "€".
            // "$4.99" matches "4.99" at index 1, so the currency is the prefix "$".
            if (priceFromGoogle.indexOf(priceString) == 0) {
                if (priceFromGoogle.length() != priceString.length()) {
                    price.currency = priceFromGoogle.substring(priceString.length());
                } else {
                    price.currency = "";
                }
            } else {
                price.currency = priceFromGoogle.substring(0, priceFromGoogle.indexOf(priceString));
            }
            price.currency = price.currency.trim();
            // The pattern records which side the currency is on and whether a space or
            // non-breaking space (char 160) separates it from the number. "$4.99" gives "%1s%2$s",
            // and "4.99 €" gives "%2$s %1s".
            if (priceFromGoogle.startsWith(price.currency)) {
                patternBuilder.append("%1s");
                final char symbol = priceFromGoogle.charAt(price.currency.length());
                if (symbol == ' ' || symbol == (char) 160) {
                    patternBuilder.append(' ');
                }
                patternBuilder.append("%2$s");
            } else {
                patternBuilder.append("%2$s");
                final char symbol = priceFromGoogle.charAt(priceFromGoogle.indexOf(price.currency) - 1);
                if (symbol == ' ' || symbol == (char) 160) {
                    patternBuilder.append(' ');
                }
                patternBuilder.append("%1s");
            }
            price.pattern = patternBuilder.toString();
            // trim also strips non-breaking spaces, which String.trim keeps, and it removes the
            // trailing space a match like "4.99 " can carry.
            price.value = Double.parseDouble(currencyToDecimalFormat(trim(priceString), price));
            // A matching symbol is replaced by its ISO code; otherwise the raw currency text,
            // possibly empty, is sent as the currency.
            final String localCurency = findLocalCurrency(price.currency);
            if (!TextUtils.isEmpty(localCurency)) {
                price.currency = localCurency;
            }
            return price;
        }

        @Override
        public String toString() {
            // Formats the currency and the grouped, two-decimal value into the recorded pattern.
            // It returns "" while pattern is unset.
            return pattern != null ? String.format(pattern, currency, decimalFormat.format(value)) : "";
        }

        /**
         * Strips leading and trailing characters at or below a space, plus char 160. It returns
         * the same instance when nothing is removed and "" for input that is all whitespace.
         */
        public static String trim(String str) {
            int first = 0;
            int last = str.length() - 1;
            while (first <= last && (str.charAt(first) <= ' ' || str.charAt(first) == (char) 160)) {
                first++;
            }
            while (last >= first && (str.charAt(last) <= ' ' || str.charAt(last) == (char) 160)) {
                last--;
            }
            return (first == 0 && last == str.length() - 1) ? str : str.substring(first, last + 1);
        }
    }
}
