package ru.pelraro.mrgservice;

import android.os.Bundle;

/**
 * A user of a login service.
 */
public class MRGSUser
{
	private final String userId;
	private final String name;

	public MRGSUser(String userId, String name)
	{
		this.userId = userId;
		this.name = name;
	}

	public String userId()
	{
		return userId;
	}

	public String name()
	{
		return name;
	}

	/**
	 * The user as the service is told of it, with the login service's name.
	 */
	public Bundle toBundle(String social)
	{
		Bundle bundle = new Bundle();
		bundle.putString("social", social);
		bundle.putString("userId", userId);
		bundle.putString("name", name);
		return bundle;
	}
}
