/*
 * Holds the single service instance that the static accessors read, so start must run before any
 * of them or they fail on a null self. start sets up the advertising id fetch, the support screen
 * and two modules, giving each module the same settings. It also registers lifecycle callbacks
 * that count started activities and tell the modules when the app comes to or leaves the front. It
 * keeps the action-to-delegate table that MRGSTransferManager consults after each request.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.mrgservice.internal.identifier.MRGSAdvertisingIdClient;

/**
 * The service: started once by the game with its settings, it creates the modules and tells them
 * of the app's activities.
 */
public class MRGService
{
	private static MRGService self;

	private final Context appContext;
	private final MRGSHost host;
	private final String appId;
	private final List<MRGSModule> modules = new ArrayList<>();
	/**
	 * Concurrent because transfers look up delegates on background threads while the game
	 * registers them from other threads.
	 */
	private final Map<String, MRGSTransferManager.MRGSTransferManagerDelegate> delegates = new ConcurrentHashMap<>();
	/**
	 * A weak reference, so the service does not keep a finished activity alive.
	 */
	private WeakReference<Activity> currentActivity = new WeakReference<>(null);
	/**
	 * Changed only from lifecycle callbacks, which Android delivers on the main thread.
	 */
	private int startedActivities;

	private MRGService(Context appContext, Bundle settings)
	{
		this.appContext = appContext;
		this.host = new MRGSHost(settings);
		this.appId = settings.getString("appId");
	}

	/**
	 * The game's start of the service. settings: "appId", "billing" (the store: "huawei" or another)
	 * and the hosts (see MRGSHost);
	 * sdkSettings: a Bundle per outside SDK, by its name.
	 */
	public static void start(Context context, Bundle settings, Bundle sdkSettings)
	{
		// Keeps the application context rather than the caller's, so no activity is held; the cast
		// below needs it to be the Application.
		self = new MRGService(context.getApplicationContext(), settings);
		((Application) self.appContext).registerActivityLifecycleCallbacks(self.new ActivityTracker());

		// Must come before fetchAdvertisingId, whose background task asks this client for the id.
		MRGSAdvertisingIdClient.init(settings);
		MRGSDevice.instance().fetchAdvertisingId();

		// sdkSettings must not be null; a missing "MyGamesSupport" entry leaves no support screen.
		MRGSMyComSupport.createInstance(self.appContext, sdkSettings.getBundle("MyGamesSupport"));

		self.modules.add(new MRGSAdvertisingModule());
		self.modules.add(new MRGSAuthenticationModule());
		for (MRGSModule module : self.modules)
		{
			// A module whose init fails is only logged; it stays in the list and still gets
			// lifecycle calls.
			if (!module.init(self, settings, sdkSettings))
				MRGSLog.error("MRGService: " + module.getName() + " init failed");
		}
	}

	/** Null until the game starts the service. */
	public static MRGService instance()
	{
		return self;
	}

	public static Context getAppContext()
	{
		return self.appContext;
	}

	public static SharedPreferences getSharedPreferences(String name)
	{
		return self.appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	String getAppId()
	{
		return appId;
	}

	public static MRGSHost getMRGSHost()
	{
		return self.host;
	}

	public void registerTransferManagerDelegate(String action, MRGSTransferManager.MRGSTransferManagerDelegate delegate)
	{
		delegates.put(action, delegate);
	}

	public void unregisterTransferManagerDelegate(String action, MRGSTransferManager.MRGSTransferManagerDelegate delegate)
	{
		// The two-argument remove drops the entry only while it still maps to this delegate, so a
		// newer registration for the same action survives.
		delegates.remove(action, delegate);
	}

	MRGSTransferManager.MRGSTransferManagerDelegate getTransferManagerDelegate(String action)
	{
		return delegates.get(action);
	}

	/** The activity in front, or null when none is. */
	public Activity getCurrentActivity()
	{
		return currentActivity.get();
	}

	private class ActivityTracker implements Application.ActivityLifecycleCallbacks
	{
		@Override
		public void onActivityStarted(Activity activity)
		{
			currentActivity = new WeakReference<>(activity);
			for (MRGSModule module : modules)
			{
				MRGSLog.vp("MRGService: " + module.getName() + " onStart");
				// A count of 0 before the increment marks the first started activity, and
				// onAppStart comes before onStart for each module; starting A goes 0 to 1 and
				// fires it, while B started over A goes 1 to 2 and does not.
				if (startedActivities == 0)
					module.onAppStart(activity);
				module.onStart(activity);
			}
			startedActivities++;
		}

		@Override
		public void onActivityResumed(Activity activity)
		{
			currentActivity = new WeakReference<>(activity);
		}

		@Override
		public void onActivityStopped(Activity activity)
		{
			// Decremented first, so reaching 0 means the last started activity stopped, and onStop
			// comes before onAppStop. When switching screens the new activity starts before the
			// old one stops, so the count goes 1, 2, 1 and no app stop fires.
			startedActivities--;
			for (MRGSModule module : modules)
			{
				MRGSLog.vp("MRGService: " + module.getName() + " onStop");
				module.onStop(activity);
				if (startedActivities == 0)
					module.onAppStop(activity);
			}
			// Cleared only if the stopped activity is still the current one, so a newer activity
			// already recorded by onActivityStarted is kept.
			if (currentActivity.get() == activity)
				currentActivity = new WeakReference<>(null);
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState)
		{
		}

		@Override
		public void onActivityPaused(Activity activity)
		{
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState)
		{
		}

		@Override
		public void onActivityDestroyed(Activity activity)
		{
		}
	}
}
