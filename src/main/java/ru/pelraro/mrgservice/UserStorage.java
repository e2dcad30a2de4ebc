/*
 * Keeps one MRGSUser as a small JSON object inside an EncryptedStorage built from the name
 * "mygames.user" and the caller's encryptString. save writes the object, load parses it back, and
 * clear drops it.
 */
package ru.pelraro.mrgservice;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * A login provider's user, kept encrypted.
 */
public class UserStorage
{
	private final EncryptedStorage storage;

	private UserStorage(EncryptedStorage storage)
	{
		this.storage = storage;
	}

	public static UserStorage createMyGamesStorage(String encryptString)
	{
		return new UserStorage(new EncryptedStorage("mygames.user", encryptString));
	}

	public Optional<MRGSUser> load()
	{
		String json = storage.load();
		// Nothing stored gives empty. So does a stored string that is not a JSON object or has no
		// userId (see the catch below).
		if (json == null)
			return Optional.empty();
		try
		{
			JSONObject object = new JSONObject(json);
			// userId is required because getString throws when it is absent, while optString lets
			// a stored user have no name.
			return Optional.of(new MRGSUser(object.getString("userId"), object.optString("name")));
		}
		catch (JSONException e)
		{
			return Optional.empty();
		}
	}

	public void save(MRGSUser user)
	{
		MRGSMap map = new MRGSMap();
		map.addObject("userId", user.userId());
		map.addObject("name", user.name());
		storage.save(map.asJsonString());
	}

	public void clear()
	{
		storage.clear();
	}
}
