package ru.pelraro.mrgservice;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * A map of request and JSON values; nested objects are MRGSMaps too.
 */
public class MRGSMap extends HashMap<Object, Object>
{
	public void addObject(Object key, Object value)
	{
		put(key, value);
	}

	/**
	 * A key mapped to null also gives the default.
	 */
	public Object get(Object key, Object defaultValue)
	{
		Object value = get(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * Follows the keys through nested maps; null when one is missing.
	 */
	public Object getFromPath(String... keys)
	{
		Object value = this;
		for (String key : keys)
		{
			if (!(value instanceof MRGSMap))
				return null;
			value = ((MRGSMap) value).get(key);
		}
		return value;
	}

	public String asJsonString()
	{
		return new JSONObject(this).toString();
	}
}
