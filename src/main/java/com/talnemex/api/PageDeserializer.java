/*
 * Turns a JSON object into a Page by running each configured FieldParser, in list order, against
 * one shared Bundle; createEmpty builds the same kind of Bundle from each parser's empty value
 * instead.
 */
package com.talnemex.api;

import android.os.Bundle;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.talnemex.api.json.parsers.FieldParser;

import java.lang.reflect.Type;
import java.util.List;

public class PageDeserializer implements JsonDeserializer<Page> {
	
	private final List<FieldParser> mFields;

	public PageDeserializer(List<FieldParser> fields) {
		mFields = fields;
	}

	@Override
	public Page deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

		Bundle result = new Bundle();
		// getAsJsonObject throws when the element is not a JSON object, so an array or primitive
		// fails the whole page.
		JsonObject jsonObject = json.getAsJsonObject();
		// A parser that writes the same result key as an earlier one overwrites it.
		for (FieldParser field : mFields) {
			field.parse(jsonObject, result, context);
		}
		return new Page(result);
	}

	@Override
	public String toString() {
		return "PageDeserializer [fields=" + mFields + "]";
	}

	public Page createEmpty() {
		Bundle result = new Bundle();
		for (FieldParser field : mFields) {
			field.setEmpty(result);
		}
		return new Page(result);
	}
}
