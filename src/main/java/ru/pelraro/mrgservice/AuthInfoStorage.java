/*
 * Persists one MRGSAuthInfo as JSON in an EncryptedStorage slot named "mygames.auth_info". save
 * copies the info's Bundle into an MRGSMap and writes its JSON. load parses it back by the keys
 * "network", "accessToken", "tokenSecret" and "expirationDate", so toBundle must write those keys
 * for a round trip to work.
 */
package ru.pelraro.mrgservice;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * A login provider's token, kept encrypted.
 */
public class AuthInfoStorage
{
	private final EncryptedStorage storage;

	private AuthInfoStorage(EncryptedStorage storage)
	{
		this.storage = storage;
	}

	public static AuthInfoStorage createMyGamesStorage(String encryptString)
	{
		return new AuthInfoStorage(new EncryptedStorage("mygames.auth_info", encryptString));
	}

	public Optional<MRGSAuthInfo> load()
	{
		String json = storage.load();
		// Null covers both nothing stored and a value that failed to decrypt, since
		// EncryptedStorage.load reports the two the same way.
		if (json == null)
			return Optional.empty();
		try
		{
			JSONObject object = new JSONObject(json);
			return Optional.of(new MRGSAuthInfo(MRGSAuthenticationNetwork.valueOf(object.getString("network")),
					object.getString("accessToken"), object.getString("tokenSecret"), object.getInt("expirationDate")));
		}
		catch (JSONException | IllegalArgumentException e)
		{
			// A missing field, a non-numeric expirationDate or a network name that valueOf does
			// not know all end here, so a damaged record reads as no login.
			return Optional.empty();
		}
	}

	public void save(MRGSAuthInfo authInfo)
	{
		Bundle bundle = authInfo.toBundle();
		MRGSMap map = new MRGSMap();
		// Copies every Bundle entry into a map whose JSON form is what gets encrypted.
		for (String key : bundle.keySet())
			map.addObject(key, bundle.get(key));
		storage.save(map.asJsonString());
	}

	public void clear()
	{
		storage.clear();
	}
}
