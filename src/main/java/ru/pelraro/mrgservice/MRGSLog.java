package ru.pelraro.mrgservice;

import android.util.Log;

/**
 * The service's log, under one tag.
 */
public final class MRGSLog
{
	private static final String TAG = "MRGService";

	public static void vp(String message)
	{
		Log.v(TAG, message);
	}

	public static void v(String message)
	{
		Log.v(TAG, message);
	}

	public static void d(String message)
	{
		Log.d(TAG, message);
	}

	public static void error(String message)
	{
		Log.e(TAG, message);
	}

	public static void error(String message, Throwable error)
	{
		Log.e(TAG, message, error);
	}

	/**
	 * Logs the name of the method that calls it.
	 */
	public static void function()
	{
		// Index 0 is this method and index 1 is its caller.
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		Log.v(TAG, caller.getClassName() + "." + caller.getMethodName());
	}
}
