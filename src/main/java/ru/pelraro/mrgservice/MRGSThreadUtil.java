/*
 * Runs tasks either on the Android main thread through its Looper or on one shared cached thread
 * pool.
 */
package ru.pelraro.mrgservice;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MRGSThreadUtil
{
	/**
	 * A cached pool reuses idle threads and creates a new one whenever none is free, so background
	 * tasks never wait behind each other.
	 */
	private static final ExecutorService background = Executors.newCachedThreadPool();

	public static void invokeInUiThread(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static void invokeInBackground(Runnable runnable)
	{
		background.execute(runnable);
	}
}
