/*
 * Empty interface with no methods; implementing it requires nothing.
 */
package com.talnemex.baselib.prefs;

public interface RegistrationActivityInterface {
}
