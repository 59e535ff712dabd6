/*
 * Holds string channel and video identifiers, either of which may be null, and writes them to a
 * Parcel and reads them back as two strings in that order.
 */
package com.talnemex.tv;

import android.os.Parcel;

import com.talnemex.storage.ISerializable;

public class LongVideoId implements ISerializable {
    public String channelId;
    public String videoGuid;

    /**
     * The no-argument and one-argument constructors leave the missing identifiers null, since both
     * delegate to the two-argument form.
     */
    public LongVideoId()
    {
        this(null, null);
    }
    public LongVideoId(String _channelId)
    {
        this(_channelId, null);
    }
    public LongVideoId(String _channelId, String _videoGuid)
    {
        Set(_channelId, _videoGuid);
    }

    public void Set(String _channelId, String _videoGuid)
    {
        channelId = _channelId;
        videoGuid = _videoGuid;
    }

    @Override
    public void Write(Parcel p) {
        p.writeString(channelId);
        p.writeString(videoGuid);
    }

    @Override
    public void Read(Parcel p) throws Exception {
        channelId = p.readString();
        videoGuid = p.readString();
    }
}
