package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

/**
 * A part of the service that MRGService creates at its start and tells of the app's activities.
 */
public interface MRGSModule
{
	String getBuild();

	String getName();

	String getVersion();

	String getVersionString();

	/**
	 * False means init failed. MRGService logs it, but the module still gets the lifecycle calls.
	 */
	boolean init(MRGService context, Bundle settings, Bundle sdkSettings);

	/** The app came to the front. */
	void onAppStart(Activity activityContext);

	/** The app left the front. */
	void onAppStop(Activity activityContext);

	void onStart(Activity activityContext);

	void onStop(Activity activityContext);
}
