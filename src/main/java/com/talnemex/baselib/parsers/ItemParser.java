/*
 * Defines the contract for parsers that plug into a SAXPageParser: each subclass adds its element
 * handlers in registerParser, and endParsing is an empty hook that PagesParserResponse calls when
 * a response element closes.
 */
package com.talnemex.baselib.parsers;

public abstract class ItemParser {

    protected static final String EMPTY_STRING = "";
    protected static final String BOOKMARK = "bookmark";
    protected static final String TRUE = "true";
    protected static final String BOOKMARKED = "bookmarked";
    protected static final String FREE = "free";
    protected static final String PURCHASED = "purchased";
    protected static final String SUBSCRIBED = "subscribed";
    protected static final String STATUS = "status";
    protected static final String LOGO = "logo";
    protected static final String WIDTH = "width";

    public static final String KEY_URL = "url";
    public static final String HREF = "href";
    public static final String TYPE = "type";
    public static final String ID = "id";

    public abstract void registerParser(SAXPageParser base);

    public void endParsing() {}

    /**
     * Only a leading "/" counts as relative, so "a/b.xml" returns true and "/a/b.xml" false; a
     * null link throws NullPointerException.
     */
    public static boolean isAbsolute(String link) {
        return !link.startsWith("/");
    }
}
