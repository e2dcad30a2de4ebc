package ru.pelraro.mrgservice;

/**
 * A request for the transfer manager: mGet goes in the query (its "action" names the delegate that
 * gets the answer), mPost in the body.
 */
public class MRGSRequest
{
	public final MRGSMap mGet = new MRGSMap();
	public final MRGSMap mPost = new MRGSMap();
}
