/*
 * Image reference holding a URL and a width, written to a Parcel after a version marker.
 */
package com.talnemex.utils;

import android.os.Parcel;

import com.talnemex.storage.ISerializable;

/**
 * The image definition.
 */
public class Image implements ISerializable {
	public String	m_url;
	public int		m_width;


	public Image() {};

	public Image(String url, int width) {
		m_url = url;
		m_width = width;
	}


	// ISerializable

	@Override
	public void Write(Parcel p) {
		ParcelUtil.WriteVersion(p, 100);

		p.writeString(m_url);
		p.writeInt(m_width);
	}

	@Override
	public void Read(Parcel p) throws Exception {
		// Must mirror Write: the same version, then the URL and width in the same order.
		ParcelUtil.CheckVersion(p, 100);

		m_url = p.readString();
		m_width = p.readInt();
	}
}
