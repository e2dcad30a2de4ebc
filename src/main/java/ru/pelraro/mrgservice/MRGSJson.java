package ru.pelraro.mrgservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reads JSON into nested MRGSMaps and lists; whole numbers come back as Integer (Long when too big).
 */
public final class MRGSJson
{
	/**
	 * Null for a null string, bad JSON or JSON that is not an object.
	 */
	public static MRGSMap mapWithString(String json)
	{
		if (json == null)
			return null;
		try
		{
			// nextValue accepts any JSON value, so "[1]" or "5" parses but still gives null.
			Object value = new JSONTokener(json).nextValue();
			return value instanceof JSONObject ? toMap((JSONObject) value) : null;
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	private static MRGSMap toMap(JSONObject object) throws JSONException
	{
		MRGSMap map = new MRGSMap();
		Iterator<String> keys = object.keys();
		while (keys.hasNext())
		{
			String key = keys.next();
			map.addObject(key, toValue(object.get(key)));
		}
		return map;
	}

	private static Object toValue(Object value) throws JSONException
	{
		if (value instanceof JSONObject)
			return toMap((JSONObject) value);
		if (value instanceof JSONArray)
		{
			JSONArray array = (JSONArray) value;
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < array.length(); i++)
				list.add(toValue(array.get(i)));
			return list;
		}
		// JSON null becomes a key with a null value, not a missing key.
		if (value == JSONObject.NULL)
			return null;
		// Strings, booleans and numbers stay as org.json parsed them.
		return value;
	}
}
