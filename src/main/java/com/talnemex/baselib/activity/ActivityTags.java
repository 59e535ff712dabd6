/*
 * Constant tag strings for screens, dialogs and fragments, kept together so that callers share one
 * spelling of each.
 */
package com.talnemex.baselib.activity;

public class ActivityTags {
    public final static String MAIN = "main";
    public static final String DETAILS = "details";
    public static final String EULA = "eula";
    public static final String AUTHDIALOG = "authdialog";
    public static final String PLAYER = "player";
    public static final String FRAGMENT_PLAYER = "fragment_player";
    public static final String REGISTRATION = "reg";
    public static final String PREFERENCES = "pref";
}
