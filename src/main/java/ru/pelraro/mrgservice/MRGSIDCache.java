package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * Ids that the service keeps on the device.
 */
public final class MRGSIDCache
{
	static final String PREF_NAME = "mrgs.idcache";
	static final String KEY_GDPR_HASH = "gdpr_hash";

	/**
	 * The stored GDPR hash; empty while none is stored.
	 */
	public static Optional<String> getGDPRHash()
	{
		String hash = MRGService.getSharedPreferences(PREF_NAME).getString(KEY_GDPR_HASH, null);
		// The type witness lets the empty Optional match the declared String type.
		return hash == null ? Optional.<String>empty() : Optional.of(hash);
	}
}
