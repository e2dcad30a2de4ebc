/*
 * Sends each request as its own background task: mGet becomes the query on the API URL and mPost
 * is flattened into a POST form body. The outcome is routed by the request's "action" to the
 * delegate MRGService holds under that name. The lookup happens after sending, so a delegate
 * registered while the request is in flight still gets the answer.
 */
package ru.pelraro.mrgservice;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends requests to the service's API off the main thread and tells the delegate registered for
 * the request's action how it went, on the sending thread.
 */
public final class MRGSTransferManager
{
	public interface MRGSTransferManagerDelegate
	{
		void uploadFinished(String loadData, MRGSMap postData);

		void uploadFailed(MRGSMap data, String error, MRGSMap postData);
	}

	public static void addToSendingBuffer(final MRGSRequest request)
	{
		MRGSThreadUtil.invokeInBackground(new Runnable()
		{
			@Override
			public void run()
			{
				send(request);
			}
		});
	}

	private static void send(MRGSRequest request)
	{
		// valueOf turns a missing action into the string "null", which is then looked up as a
		// delegate name.
		String action = String.valueOf(request.mGet.get("action"));
		String response = null;
		String error;
		try
		{
			MRGSRestClient client = new MRGSRestClient(MRGService.getMRGSHost().getApi() + "?" + MRGS.formatForHTTP(request.mGet, null));
			Map<String, String> body = new LinkedHashMap<>();
			MRGS.flatten(request.mPost, null, body);
			for (Map.Entry<String, String> param : body.entrySet())
				client.AddParam(param.getKey(), param.getValue());
			client.Execute(MRGSRestClient.RequestMethod.POST);
			response = client.getResponse();
			// Only 200 counts as success; a 201 answer, for example, is reported through
			// uploadFailed as "code: 201, " followed by the status message.
			error = client.getResponseCode() == 200 ? null : "code: " + client.getResponseCode() + ", " + client.getErrorMessage();
		}
		catch (Exception e)
		{
			// Network failures, and anything else thrown while building or sending, become the
			// exception's text; response stays null in that case.
			error = e.toString();
		}

		MRGSTransferManagerDelegate delegate = MRGService.instance().getTransferManagerDelegate(action);
		if (delegate == null)
		{
			MRGSLog.v("MRGSTransferManager: no delegate for " + action);
		}
		else if (error == null)
		{
			delegate.uploadFinished(response, request.mPost);
		}
		else
		{
			MRGSLog.error("MRGSTransferManager: " + action + " failed, " + error);
			// The body is handed over as a parsed JSON object when it is one; after a thrown
			// failure, or for a non-object body, the delegate gets null data.
			delegate.uploadFailed(MRGSJson.mapWithString(response), error, request.mPost);
		}
	}
}
