package ru.pelraro.mrgservice;

import java.util.LinkedHashMap;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers of the service.
 */
public final class MRGS
{
	/**
	 * URL-encodes the params as a query; a nested map's entries are named prefix[key], so
	 * {"a": {"b": 1}} gives "a%5Bb%5D=1". The prefix names the params themselves and is null at the
	 * top.
	 */
	public static String formatForHTTP(MRGSMap params, String prefix)
	{
		// LinkedHashMap keeps the order in which flatten yields the entries.
		Map<String, String> flat = new LinkedHashMap<>();
		flatten(params, prefix, flat);
		return MRGSRestClient.encode(flat);
	}

	private static final SecureRandom random = new SecureRandom();

	/** A random number from min up to max, both included. */
	public static int random(int min, int max)
	{
		// The long keeps max - min + 1 from overflowing; for random(0, Integer.MAX_VALUE) it is
		// 2^31. nextDouble is below 1, so the result never passes max. For random(1, 6) it is 1 +
		// floor(d * 6), which runs from 1 to 6.
		return min + (int) (random.nextDouble() * ((long) max - min + 1));
	}

	public static String generateUniqueId()
	{
		return UUID.randomUUID().toString();
	}

	/** Seconds since 1970. */
	public static int timeUnix()
	{
		return (int) (System.currentTimeMillis() / 1000);
	}

	/**
	 * A null value becomes an empty string, so its name still goes out as "name=". Order follows
	 * the map's iteration, which a HashMap does not fix.
	 */
	static void flatten(Map<Object, Object> params, String prefix, Map<String, String> out)
	{
		for (Map.Entry<Object, Object> entry : params.entrySet())
		{
			String name = prefix == null ? String.valueOf(entry.getKey()) : prefix + "[" + entry.getKey() + "]";
			if (entry.getValue() instanceof MRGSMap)
				flatten((MRGSMap) entry.getValue(), name, out);
			else
				out.put(name, entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
		}
	}
}
