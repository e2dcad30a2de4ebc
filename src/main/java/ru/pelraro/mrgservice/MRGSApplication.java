package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app that runs the service.
 */
public final class MRGSApplication
{
	private static final MRGSApplication instance = new MRGSApplication();

	public static MRGSApplication instance()
	{
		return instance;
	}

	/** The app's id at the service, from the start's settings. */
	public String getAppId()
	{
		return MRGService.instance().getAppId();
	}

	/** The app's name as the launcher shows it. */
	public String getApplicationBundleName()
	{
		Context context = MRGService.getAppContext();
		// loadLabel returns a CharSequence; String.valueOf turns it into a String.
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}

	/** The app's versionName; empty when it has none. */
	public String getApplicationVersion()
	{
		Context context = MRGService.getAppContext();
		try
		{
			String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// versionName can be null when the manifest sets none.
			return version != null ? version : "";
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}
}
