/*
 * Queues reports of a login and of user details without waiting for them. The answers go to
 * whatever delegates are registered for "social_login" and "social_user_info".
 */
package ru.pelraro.mrgservice;

import android.os.Bundle;

/**
 * Tells the service of the user's logins, through the transfer manager.
 */
public final class MRGSSocial
{
	public static void onLogin(String social)
	{
		MRGSRequest request = new MRGSRequest();
		request.mGet.addObject("action", "social_login");
		request.mPost.addObject("social", social);
		MRGSTransferManager.addToSendingBuffer(request);
	}

	public static void setUserInfo(Bundle userInfo)
	{
		MRGSRequest request = new MRGSRequest();
		request.mGet.addObject("action", "social_user_info");
		// Every Bundle entry becomes a body field, turned into a string when the request is
		// flattened for sending.
		for (String key : userInfo.keySet())
			request.mPost.addObject(key, userInfo.get(key));
		MRGSTransferManager.addToSendingBuffer(request);
	}
}
