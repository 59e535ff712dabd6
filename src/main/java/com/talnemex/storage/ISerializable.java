/*
 * Objects that write their fields to a Parcel and read them back.
 */
package com.talnemex.storage;

import android.os.Parcel;

public interface ISerializable {
    void Write(Parcel p);

    void Read(Parcel p) throws Exception;
}
