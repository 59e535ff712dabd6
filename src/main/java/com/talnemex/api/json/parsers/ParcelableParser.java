/*
 * Deserializes one JSON object field into the configured Parcelable class and stores it in a
 * Bundle. A fixed empty instance stands in when the field is unusable.
 */
package com.talnemex.api.json.parsers;

import android.os.Bundle;
import android.os.Parcelable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class ParcelableParser implements FieldParser {

	private final String mJsonKey;
	private final String mResultKey;
	private final Class<? extends Parcelable> mClass;
	private final Parcelable mEmpty;

	public ParcelableParser(String jsonKey, String resultKey, Class<? extends Parcelable> clazz, Parcelable empty) {
		mJsonKey = jsonKey;
		mResultKey = resultKey;
		mClass = clazz;
		mEmpty = empty;
	}

	@Override
	public String toString() {
		return "ParcelableParser [mJsonKey=" + mJsonKey + ", mResultKey="
				+ mResultKey + ", mClass=" + mClass + ", mEmpty=" + mEmpty
				+ "]";
	}

	@Override
	public void parse(JsonObject src, Bundle dst, JsonDeserializationContext context) {
		Parcelable result = null;
		JsonElement jsonItem = src.get(mJsonKey);
		// Only a JSON object is accepted; an array, a string or null goes straight to the
		// fallback.
		if (jsonItem != null && jsonItem.isJsonObject()) {
			result = context.deserialize(jsonItem, mClass);
		}
		// A deserializer that returns null also leads to the empty instance.
		if (result == null) {
			result = mEmpty;
        }
		// When no empty instance was given, the key stays unset instead of holding null.
		if (result != null) {
			dst.putParcelable(mResultKey, result);
		}
	}

	@Override
	public void setEmpty(Bundle dst) {
		// This mirrors parse's fallback, so an empty page and a page with a missing field look the
		// same.
		if (mEmpty != null) {
			dst.putParcelable(mResultKey, mEmpty);
        }
	}
}
