/*
 * Copies one numeric JSON field into a Bundle as a float, under a separate result key; a missing
 * or non-numeric value leaves the key unset.
 */
package com.talnemex.api.json.parsers;

import android.os.Bundle;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class FloatParser implements FieldParser {
	
	private final String mJsonKey;
	private final String mResultKey;
	
	public FloatParser(String jsonKey, String resultKey) {
		mJsonKey = jsonKey;
		mResultKey = resultKey;
	}

	@Override
	public String toString() {
		return "FloatParser [mJsonKey=" + mJsonKey + ", mResultKey="
				+ mResultKey + "]";
	}

	@Override
	public void parse(JsonObject src, Bundle dst, JsonDeserializationContext context) {
		JsonElement jsonItem = src.get(mJsonKey);
		if (jsonItem != null && jsonItem.isJsonPrimitive()) {
			JsonPrimitive primitive = jsonItem.getAsJsonPrimitive();
			// A numeric string such as "1.5" is skipped, because isNumber is false for string
			// primitives.
			if (primitive.isNumber()) {
				float result = primitive.getAsFloat();
				dst.putFloat(mResultKey, result);
			}
		}
	}

	/**
	 * No empty value is written, so a reader of an empty page finds the key absent.
	 */
	@Override
	public void setEmpty(Bundle dst) {}
}
