/*
 * Contract for copying one JSON field into a Bundle and for writing that field's empty value.
 */
package com.talnemex.api.json.parsers;

import android.os.Bundle;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;

public interface FieldParser {

	public abstract void parse(JsonObject src, Bundle dst, JsonDeserializationContext context);

	public abstract void setEmpty(Bundle dst);
}
