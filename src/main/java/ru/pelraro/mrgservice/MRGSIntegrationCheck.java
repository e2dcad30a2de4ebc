package ru.pelraro.mrgservice;

/**
 * Notes which parts of the service the app has enabled, for the integration log.
 */
public final class MRGSIntegrationCheck
{
	private static final MRGSIntegrationCheck instance = new MRGSIntegrationCheck();

	public static MRGSIntegrationCheck getInstance()
	{
		return instance;
	}

	/**
	 * Only logs; nothing is recorded.
	 */
	public void advertisingEnabled()
	{
		MRGSLog.v("MRGSIntegrationCheck: advertising enabled");
	}
}
