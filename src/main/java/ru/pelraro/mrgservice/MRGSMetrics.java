package ru.pelraro.mrgservice;

/**
 * Counters the service keeps for the game, sent through the transfer manager.
 */
public final class MRGSMetrics
{
	public static void addMetric(int metricId, int value, int level, int objectId)
	{
		MRGSRequest request = new MRGSRequest();
		// "metrics_add" picks the delegate that hears how the send went.
		request.mGet.addObject("action", "metrics_add");
		request.mPost.addObject("metric_id", metricId);
		request.mPost.addObject("value", value);
		request.mPost.addObject("level", level);
		request.mPost.addObject("object_id", objectId);
		MRGSTransferManager.addToSendingBuffer(request);
	}
}
