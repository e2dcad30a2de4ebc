/*
 * Keeps the list of registered adverts and routes server replies to them. init stores the instance
 * in a static field and registers it as the transfer delegate for two request kinds.
 * uploadFinished and uploadFailed handle a reply only if its request carries a cross_promo entry
 * in SENDING_PARAMS; all others are ignored. The target advert is chosen by the advertisingid in
 * the same params, and an advert's id is its index in the list.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import ru.pelraro.mrgservice.advertising.MRGSAdvertImpl;

class MRGSAdvertisingModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate
{
	private ArrayList<MRGSAdvertImpl> _mrgsAdverts;

	MRGSAdvertisingModule()
	{
		_mrgsAdverts = new ArrayList<>();
	}

	@Override
	public String getBuild()
	{
		return "11314";
	}

	@Override
	public String getName()
	{
		return "MRGSAdvertisingModule";
	}

	@Override
	public String getVersion()
	{
		return "4.5.3";
	}

	@Override
	public String getVersionString()
	{
		return getVersion() + ":" + getBuild();
	}

	@Override
	public boolean init(MRGService context, Bundle settings, Bundle sdkSettings)
	{
		// getInstance and isInitialized read this field, so both report nothing until init has
		// run.
		self = this;
		MRGSIntegrationCheck.getInstance().advertisingEnabled();
		MRGSAdvertisingFactory.createMRGSAdvertising(false);

		context.registerTransferManagerDelegate("iuas_check_campaign", this);
		context.registerTransferManagerDelegate("iuas_test_campaign", this);

		return true;
	}

	@Override
	public void onAppStart(Activity activityContext)
	{
		/* nop */
	}

	@Override
	public void onAppStop(Activity activityContext)
	{
		/* nop */
	}

	@Override
	public void onStart(Activity activityContext)
	{
		/* nop */
	}

	@Override
	public void onStop(Activity activityContext)
	{
		/* nop */
	}

	@Override
	public void uploadFinished(String loadData, MRGSMap postData)
	{
		if (!isCrossPromoRequest(postData))
			return;

		MRGSMap data = MRGSJson.mapWithString(loadData);

		if (data == null)
		{
			// Unparseable JSON and a reply without a response key both go through uploadFailed, so
			// the chosen advert gets onLoadingError.
			uploadFailed(null, "invalid loadData: " + (loadData == null ? "null" : loadData), postData);
		}
		else if (!data.containsKey("response"))
		{
			uploadFailed(data, "response is null", postData);
		}
		else if (_mrgsAdverts.size() > 0)
		{
			// The first advert is the default when the request has no Integer advertisingid, or
			// one at or past the list size. For example, id 3 with two adverts falls back to index
			// 0.
			MRGSAdvertImpl advert = _mrgsAdverts.get(0);

			Object advertId = postData.getFromPath("SENDING_PARAMS", "advertisingid");
			if (advertId instanceof Integer)
			{
				int num = (Integer) advertId;
				if (num < _mrgsAdverts.size())
					advert = _mrgsAdverts.get(num);
			}

			boolean hasRoller = data.containsKey("response_type") && "roller".equals(data.get("response_type"));
			// A roller reply is treated as a failure. A response that isn't an MRGSMap is dropped
			// without notice.
			if (hasRoller)
			{
				uploadFailed(data, "roller not supported anymore", postData);
			}
			else if (data.get("response") instanceof MRGSMap)
			{
				advert.processContentCheck((MRGSMap) data.get("response"));
			}
		}
	}

	private boolean isCrossPromoRequest(@Nullable MRGSMap postData)
	{
		// classify "usual" cross promo request
		if (postData == null)
			return false;

		if (postData.getFromPath("SENDING_PARAMS", "cross_promo") != null)
			return true;

		return false;
	}

	@Override
	public void uploadFailed(MRGSMap data, String errorString, MRGSMap postData)
	{
		if (!isCrossPromoRequest(postData))
			return;

		MRGSLog.error("MRGSAdvertisingModule: " + errorString);

		if (_mrgsAdverts.size() > 0)
		{
			MRGSAdvertImpl advert = _mrgsAdverts.get(0);

			Object advertId = postData.getFromPath("SENDING_PARAMS", "advertisingid");
			if (advertId instanceof Integer)
			{
				int num = (Integer) advertId;
				if (num < _mrgsAdverts.size())
					advert = _mrgsAdverts.get(num);
			}

			if (advert != null)
				advert.onLoadingError();
		}
	}

	MRGSAdvertImpl getAdvertising(int advertisingID)
	{
		return _mrgsAdverts.get(advertisingID);
	}

	int addAdvertising(MRGSAdvertImpl advertising)
	{
		_mrgsAdverts.add(advertising);
		// The returned index is what getAdvertising takes and what the reply handlers match
		// against advertisingid.
		return _mrgsAdverts.size() - 1;
	}

	int getAdvertisingCount()
	{
		return _mrgsAdverts.size();
	}

	static boolean isInitialized()
	{
		return self != null;
	}

	static MRGSAdvertisingModule getInstance()
	{
		return self;
	}

	private static MRGSAdvertisingModule self;
}
