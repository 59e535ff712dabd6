/*
 * Copies one string JSON field into a Bundle. A configured default is used when the field is
 * missing, is not a string, or is JSON null.
 */
package com.talnemex.api.json.parsers;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class StringParser implements FieldParser {


	private final String mJsonKey;
	private final String mResultKey;
	private final String mDefault;
	
	public StringParser(String jsonKey, String resultKey, String empty) {
		mJsonKey = jsonKey;
		mResultKey = resultKey;
		mDefault = empty;
	}

	@Override
	public String toString() {
		return "StringParser [mJsonKey=" + mJsonKey + ", mResultKey="
				+ mResultKey + ", mDefault=" + mDefault + "]";
	}

	@Override
	public void parse(JsonObject src, Bundle dst, JsonDeserializationContext context) {
		JsonElement jsonItem = src.get(mJsonKey);
		String result = null;
		if (jsonItem != null && jsonItem.isJsonPrimitive()) {
			JsonPrimitive primitive = jsonItem.getAsJsonPrimitive();
			// Numbers and booleans are primitives but not strings, so {"name": 5} falls back to
			// the default instead of storing "5".
			if (primitive.isString()) {
				result = primitive.getAsString();
			}
		}
		if (result == null) {
			result = mDefault;
        }
		// A null default leaves the key unset.
		if (result != null) {
			dst.putString(mResultKey, result);
		}
	}

	@Override
	public void setEmpty(Bundle dst) {
		// Unlike parse, this skips an empty-string default as well as null, so with default "" a
		// parsed page has the key but an empty page lacks it.
		if (!TextUtils.isEmpty(mDefault)) {
			dst.putString(mResultKey, mDefault);
        }
	}
}
