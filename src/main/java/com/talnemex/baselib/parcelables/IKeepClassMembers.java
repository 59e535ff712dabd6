package com.talnemex.baselib.parcelables;

/**
 * Marker for classes whose members must survive obfuscation, e.g. those filled by Gson through
 * reflection.
 */
public interface IKeepClassMembers {
}
