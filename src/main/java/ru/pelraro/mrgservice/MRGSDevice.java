package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import ru.pelraro.mrgservice.internal.identifier.MRGSAdvertisingIdClient;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * The device that runs the service.
 */
public final class MRGSDevice
{
	public interface CallbackOpenUDID
	{
		void result(String openUDID);
	}

	private static final MRGSDevice instance = new MRGSDevice();

	/**
	 * volatile, because the background fetch writes it and any thread may read it.
	 */
	private volatile String advertisingId;

	public static MRGSDevice instance()
	{
		return instance;
	}

	/**
	 * 0 without a connected network, 1 on Wi-Fi, 2 on another network.
	 */
	public int getReachability()
	{
		ConnectivityManager manager = (ConnectivityManager) MRGService.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// Null when there is no active network; a network can also be active but not yet
		// connected.
		if (network == null || !network.isConnected())
			return 0;
		return network.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	/**
	 * Asks the advertising id client that the start chose, off the main thread.
	 */
	void fetchAdvertisingId()
	{
		MRGSThreadUtil.invokeInBackground(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					advertisingId = MRGSAdvertisingIdClient.getAdvertisingIdInfo(MRGService.getAppContext()).getId();
				}
				catch (Exception e)
				{
					// A failure leaves the id unset, so getAdvertisingId keeps giving "".
					MRGSLog.v("MRGSDevice: no advertising id, " + e);
				}
			}
		});
	}

	public boolean isAdvertisingIdSet()
	{
		return MRGSStringUtils.isNotEmpty(advertisingId);
	}

	/** Empty until the id is known. */
	public String getAdvertisingId()
	{
		return advertisingId != null ? advertisingId : "";
	}

	/**
	 * This install's device id, made once and kept.
	 */
	public synchronized void getOpenUDID(CallbackOpenUDID callback)
	{
		SharedPreferences preferences = MRGService.getSharedPreferences("mrgs.device");
		String openUDID = preferences.getString("open_udid", null);
		if (openUDID == null)
		{
			openUDID = MRGS.generateUniqueId();
			preferences.edit().putString("open_udid", openUDID).apply();
		}
		callback.result(openUDID);
	}

	public String getSystemName()
	{
		return "Android";
	}

	public String getSystemVersion()
	{
		return Build.VERSION.RELEASE;
	}
}
