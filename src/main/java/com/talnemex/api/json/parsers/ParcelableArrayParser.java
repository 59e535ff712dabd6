/*
 * Deserializes a JSON array field, one element at a time, into the configured Parcelable class
 * through Gson's context, then stores the list in a Bundle. The result key is always written: a
 * missing or non-array field gives an empty list.
 */
package com.talnemex.api.json.parsers;

import android.os.Bundle;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class ParcelableArrayParser implements FieldParser {
	
	private final String mJsonKey;
	private final String mResultKey;
	private final Class<? extends Parcelable> mClass;

	public ParcelableArrayParser(String jsonKey, String resultKey, Class<? extends Parcelable> clazz) {
		mJsonKey = jsonKey;
		mResultKey = resultKey;
		mClass = clazz;
	}

	@Override
	public String toString() {
		return "ParcelableArrayParser [mJsonKey=" + mJsonKey + ", mResultKey="
				+ mResultKey + ", mClass=" + mClass + "]";
	}

	@Override
	public void parse(JsonObject src, Bundle dst, JsonDeserializationContext context) {
		ArrayList<Parcelable> result = null;
		JsonElement jsonItem = src.get(mJsonKey);
		if (jsonItem != null && jsonItem.isJsonArray()) {
			JsonArray jsonArray = jsonItem.getAsJsonArray();
			// The list is sized to the JSON array, and each entry is converted by whatever adapter
			// Gson has for mClass.
			result = new ArrayList<Parcelable>(jsonArray.size());
			for (JsonElement jsonElement : jsonArray) {
				Parcelable item = context.deserialize(jsonElement, mClass);
				result.add(item);
			}
		}
		// This path covers both an absent key and a value of another JSON type, such as an object
		// or a string.
		if (result == null) {
			result = new ArrayList<Parcelable>(0);
        }
		dst.putParcelableArrayList(mResultKey, result);
	}

	@Override
	public void setEmpty(Bundle dst) {
		// Matches the absent-field case in parse, so empty and parsed pages both carry the key.
		dst.putParcelableArrayList(mResultKey, new ArrayList<Parcelable>(0));
	}
}
