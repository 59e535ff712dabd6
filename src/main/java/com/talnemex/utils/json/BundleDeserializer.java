/*
 * Gson deserializer that turns a JSON object into a Bundle with one entry per key. Strings,
 * numbers and booleans become Bundle strings, longs and booleans, arrays become string lists,
 * nested objects are stored as their JSON text, and null values are skipped.
 */
package com.talnemex.utils.json;

import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class BundleDeserializer implements JsonDeserializer<Bundle>
{

	@Override
	public Bundle deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
	{
		Bundle res = new Bundle();
		// Throws IllegalStateException when the root element is not a JSON object.
		JsonObject obj = json.getAsJsonObject();
		Set<Map.Entry<String, JsonElement>> set = obj.entrySet();
		for (Map.Entry<String, JsonElement> entry : set)
		{
			String key = entry.getKey();
			JsonElement value = entry.getValue();
			if (!value.isJsonNull())
			{
				if (value.isJsonPrimitive())
				{
					JsonPrimitive primitive = value.getAsJsonPrimitive();
					if (primitive.isString())
					{
						res.putString(key, primitive.getAsString());
					}
					else if (primitive.isNumber())
					{
						// Every number is stored as a long, so 2.7 becomes 2.
						res.putLong(key, primitive.getAsLong());
					}
					else if (primitive.isBoolean())
					{
						res.putBoolean(key, primitive.getAsBoolean());
					}
				}
				else if (value.isJsonArray())
				{
					ArrayList<String> list = readArray(value.getAsJsonArray());
					res.putStringArrayList(key, list);
				}
				else
					res.putString(entry.getKey(), entry.getValue().toString());
			}
		}
		return res;
	}

	private final static ArrayList<String> readArray(JsonArray array)
	{
		final int size = array.size();
		ArrayList<String> res = new ArrayList<>(array.size());
		for (int i = 0; i < size; i++)
		{
			// Each element is converted with getAsString, so [1,true] becomes "1","true"; a null,
			// object or array element throws instead.
			res.add(array.get(i).getAsString());
		}
		return res;
	}

}
