/*
 * Declares a ShareActivity subclass that adds no members, inheriting everything unchanged.
 */
package com.talnemex.sociallib.facebook;

public class ShareActivityLandscape extends ShareActivity {
}
