package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Locale;

import ru.pelraro.mrgservice.support.internal.api.MyGamesSupportApi;
import ru.pelraro.mrgservice.support.internal.ui.SupportActivity;
import ru.pelraro.mrgservice.utils.MyComSupportParams;

/**
 * The support screen: made by the service's start from the "MyGamesSupport" settings ("projectId",
 * "secret", "branch", "theme", "version", "upload_url"), opened by the game with showSupport.
 */
public class MRGSMyComSupport
{
	public enum WidgetTheme
	{
		SYSTEM,
		LIGHT,
		DARK
	}

	/** Told when the support screen closes, or fails with a message. */
	public interface MRGSMyComSupportDelegate
	{
		void onSupportClosed();

		void onSupportError(String errorMessage);
	}

	private static MRGSMyComSupport self;

	private final String projectId;
	private final String secret;
	private final String supportBranch;
	private final WidgetTheme widgetTheme;
	private final int supportVersion;
	private final String uploadUrl;
	private MRGSMyComSupportDelegate delegate;

	private MRGSMyComSupport(Bundle settings)
	{
		projectId = settings.getString("projectId");
		secret = settings.getString("secret");
		supportBranch = settings.getString("branch", "");
		// Locale.US, so that "light" becomes "LIGHT" under any device locale; in a Turkish locale
		// "i" would upper-case to a dotted İ. An unknown theme throws IllegalArgumentException.
		widgetTheme = WidgetTheme.valueOf(settings.getString("theme", "system").toUpperCase(Locale.US));
		// The version is kept as a string; a value that is not a number throws
		// NumberFormatException here, during the service's start.
		supportVersion = Integer.parseInt(settings.getString("version", "2"));
		uploadUrl = settings.getString("upload_url", MyGamesSupportApi.UPLOAD_URL);
	}

	/**
	 * Called by the service's start; without settings there is no support screen.
	 */
	static void createInstance(Context appContext, Bundle settings)
	{
		// A later call replaces self, but a receiver registered earlier keeps reporting to the
		// instance it captured.
		self = settings == null ? null : new MRGSMyComSupport(settings);
		if (self == null)
			return;
		final MRGSMyComSupport support = self;
		LocalBroadcastManager.getInstance(appContext).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// With no delegate set, the close or error is dropped, not kept for later.
				if (support.delegate == null)
					return;
				// An ERROR_MESSAGE extra marks a failure; an intent without one means the screen
				// closed.
				String error = intent.getStringExtra("ERROR_MESSAGE");
				if (error != null)
					support.delegate.onSupportError(error);
				else
					support.delegate.onSupportClosed();
			}
		}, new IntentFilter("MRGSMyComSupportActivityCallback"));
	}

	/** Null when the service started without support settings. */
	public static MRGSMyComSupport getMyComSupport()
	{
		return self;
	}

	public String getProjectId()
	{
		return projectId;
	}

	public String getSecret()
	{
		return secret;
	}

	public String getSupportBranch()
	{
		return supportBranch;
	}

	public WidgetTheme getWidgetTheme()
	{
		return widgetTheme;
	}

	/** Which support screen opens: 1 or 2. */
	public int getSupportVersion()
	{
		return supportVersion;
	}

	/** Where the version-1 screen uploads the user's files. */
	public String getUploadUrl()
	{
		return uploadUrl;
	}

	public void setDelegate(MRGSMyComSupportDelegate delegate)
	{
		this.delegate = delegate;
	}

	public void showSupport(Activity activity, MyComSupportParams params)
	{
		activity.startActivity(SupportActivity.createIntent(activity, params));
	}

	/**
	 * Keeps the support page's notification URL for the user.
	 */
	public static void saveInfo(String userId, String url)
	{
		// One entry per user, under "notification_url." plus the id; a later save for the same
		// user replaces it.
		MRGService.getSharedPreferences("mrgs.support").edit().putString("notification_url." + userId, url).apply();
	}
}
