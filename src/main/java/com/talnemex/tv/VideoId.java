/*
 * Holds integer channel and video identifiers, with INVALID_ID (-1) marking an unset part, and
 * writes them to a Parcel and reads them back as channel then video.
 */
package com.talnemex.tv;

import android.os.Parcel;

import com.talnemex.storage.ISerializable;

public class VideoId implements ISerializable {
    public int channel;
    public int video;

    public static final int INVALID_ID = -1;

    public VideoId() {
        this(INVALID_ID, INVALID_ID);
    }

    public VideoId(int _channel) {
        this(_channel, INVALID_ID);
    }

    /**
     * Copies rsh's two values, so rsh must be non-null, whereas Set(VideoId) resets both parts to
     * INVALID_ID on null.
     */
    public VideoId(VideoId rsh) {
        this(rsh.channel, rsh.video);
    }

    public VideoId(int _channel, int _video) {
        Set(_channel, _video);
    }

    public void Set(int _channel, int _video) {
        channel = _channel;
        video = _video;
    }

    public void Set(VideoId videoId) {
        if (videoId == null) {
            channel = INVALID_ID;
            video = INVALID_ID;
        } else {
            channel = videoId.channel;
            video = videoId.video;
        }
    }

    @Override
    public void Write(Parcel p) {
        p.writeInt(channel);
        p.writeInt(video);
    }

    @Override
    public void Read(Parcel p) throws Exception {
        channel = p.readInt();
        video = p.readInt();
    }
}
