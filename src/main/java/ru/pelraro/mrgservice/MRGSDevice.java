package ru.pelraro.mrgservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device that runs the service.
 */
public final class MRGSDevice
{
	private static final MRGSDevice instance = new MRGSDevice();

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
		if (network == null || !network.isConnected())
			return 0;
		return network.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}
}
