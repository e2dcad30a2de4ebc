/*
 * Static wrapper over one Facebook AppEventsLogger. Init must run first: it initializes the SDK if
 * needed and creates the logger only once. Until then every logging method silently does nothing.
 * GetBundle hands callers an empty Bundle to fill with event parameters.
 */
package games.my.random.randomlib.wrappers;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

public class FacebookEventsWrapper
{
	public static void Init(Context appContext)
	{
		if(mLogger == null)
		{
			if(!FacebookSdk.isInitialized())
			{
				FacebookSdk.fullyInitialize();
			}
			mLogger = AppEventsLogger.newLogger(appContext);
		}
	}

	public static void LogEventWithValue(String eventName, Bundle params, double value)
	{
		if(mLogger == null)
			return;

		// A null params bundle picks the logEvent overload without parameters.
		if (params != null)
			mLogger.logEvent(eventName, value, params);
		else
			mLogger.logEvent(eventName, value);
	}

	public static void LogEvent(String eventName, Bundle params)
	{
		if(mLogger == null)
			return;

		if (params != null)
			mLogger.logEvent(eventName, params);
		else
			mLogger.logEvent(eventName);
	}

	public static void LogPurchase(double price, String currencyCode)
	{
		if(mLogger == null)
			return;

		// Currency.getInstance throws for a code that isn't ISO 4217, and that exception reaches
		// the caller.
		mLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currencyCode));
	}

	public static void LogPurchaseWithParameters(double price, String currencyCode, Bundle Params)
	{
		if(mLogger == null)
			return;

		mLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currencyCode), Params);
	}

	public static Bundle GetBundle()
	{
		return new Bundle();
	}

	private static AppEventsLogger mLogger = null;
}
