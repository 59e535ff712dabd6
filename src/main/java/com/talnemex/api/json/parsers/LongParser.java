/*
 * Copies one numeric JSON field into a Bundle as a long, under a separate result key; a missing or
 * non-numeric value leaves the key unset.
 */
package com.talnemex.api.json.parsers;

import android.os.Bundle;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class LongParser implements FieldParser {
	
	private final String mJsonKey;
	private final String mResultKey;
	
	public LongParser(String jsonKey, String resultKey) {
		mJsonKey = jsonKey;
		mResultKey = resultKey;
	}

	@Override
	public String toString() {
		return "LongParser [mJsonKey=" + mJsonKey + ", mResultKey="
				+ mResultKey + "]";
	}

	@Override
	public void parse(JsonObject src, Bundle dst, JsonDeserializationContext context) {
		JsonElement jsonItem = src.get(mJsonKey);
		if (jsonItem != null && jsonItem.isJsonPrimitive()) {
			JsonPrimitive primitive = jsonItem.getAsJsonPrimitive();
			// A quoted number such as "42" is a string primitive and fails this check, so nothing
			// is stored.
			if (primitive.isNumber()) {
				long result = primitive.getAsLong();
				dst.putLong(mResultKey, result);
			}
		}
	}

	/**
	 * No empty value is written, so a reader of an empty page finds the key absent.
	 */
	@Override
	public void setEmpty(Bundle dst) {}
}
