package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.advertising.MRGSAdvertImpl;

/**
 * Makes the game's adverts; each one's id is its index in the advertising module.
 */
public final class MRGSAdvertisingFactory
{
	/**
	 * An advert in test mode asks for the test campaign. Null until the module is initialized.
	 */
	public static MRGSAdvertImpl createMRGSAdvertising(boolean testMode)
	{
		if (!MRGSAdvertisingModule.isInitialized())
		{
			MRGSLog.error("MRGSAdvertising: the module is not initialized");
			return null;
		}

		MRGSAdvertisingModule module = MRGSAdvertisingModule.getInstance();
		// The id is the count before the add, so the first advert gets 0. Taking the count after
		// the add would shift every id by one.
		MRGSAdvertImpl advert = new MRGSAdvertImpl(module.getAdvertisingCount(), testMode);
		module.addAdvertising(advert);
		return advert;
	}
}
