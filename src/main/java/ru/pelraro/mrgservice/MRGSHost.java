package ru.pelraro.mrgservice;

import android.os.Bundle;

/**
 * Where the service's servers are; the start's settings override each default.
 */
public class MRGSHost
{
	private final String host;
	private final String api;
	private final String gdpr;
	private final String login;

	MRGSHost(Bundle settings)
	{
		// Bundle.getString with a default also gives the default when the key maps to null. host
		// has no scheme, unlike the three URLs.
		host = settings.getString("host", "mrgs.vendor.example/");
		api = settings.getString("api_url", "https://mrgs.vendor.example/api/");
		gdpr = settings.getString("gdpr_url", "https://gdpr.vendor.example/statistics/");
		login = settings.getString("login_url", "https://account.vendor.example/api/");
	}

	/** The service's host name with a trailing "/", to be put after a scheme. */
	public String getHost()
	{
		return host;
	}

	/** The service's API, which the transfer manager sends its requests to. */
	public String getApi()
	{
		return api;
	}

	/** The GDPR statistics server. */
	public String getGDPR()
	{
		return gdpr;
	}

	/** The login service's API, with a trailing "/": its "token" and "user" calls. */
	public String getLogin()
	{
		return login;
	}
}
