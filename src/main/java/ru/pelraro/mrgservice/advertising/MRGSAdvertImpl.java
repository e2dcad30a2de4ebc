package ru.pelraro.mrgservice.advertising;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRequest;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSTransferManager;

/**
 * An advert: asks the service for its campaign and tells the game's listener what came back, on
 * the UI thread.
 */
public class MRGSAdvertImpl
{
	public interface MRGSAdvertListener
	{
		void onContentLoaded(MRGSMap content);

		void onLoadingError();
	}

	private final int advertisingId;
	private final boolean testMode;
	/**
	 * Not final, so it can be set or replaced after loading has started; while it is null, answers
	 * are dropped.
	 */
	private MRGSAdvertListener listener;

	public MRGSAdvertImpl(int advertisingId, boolean testMode)
	{
		this.advertisingId = advertisingId;
		this.testMode = testMode;
	}

	public void setListener(MRGSAdvertListener listener)
	{
		this.listener = listener;
	}

	/**
	 * The answer comes back to the advertising module, which finds this advert by its id.
	 */
	public void loadContent()
	{
		MRGSMap sendingParams = new MRGSMap();
		// cross_promo and advertisingid are nested inside SENDING_PARAMS as one map, not sent as
		// top-level fields.
		sendingParams.addObject("cross_promo", 1);
		sendingParams.addObject("advertisingid", advertisingId);

		MRGSRequest request = new MRGSRequest();
		// Test mode asks for the test campaign instead of the live campaign check.
		request.mGet.addObject("action", testMode ? "iuas_test_campaign" : "iuas_check_campaign");
		request.mPost.addObject("SENDING_PARAMS", sendingParams);
		// This only queues the request, so nothing comes back from this call.
		MRGSTransferManager.addToSendingBuffer(request);
	}

	public void processContentCheck(final MRGSMap content)
	{
		MRGSThreadUtil.invokeInUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Checked inside the posted run, so a listener cleared before the post runs is not
				// told.
				if (listener != null)
					listener.onContentLoaded(content);
			}
		});
	}

	public void onLoadingError()
	{
		MRGSThreadUtil.invokeInUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (listener != null)
					listener.onLoadingError();
			}
		});
	}
}
