package ru.pelraro.mrgservice;

/**
 * Fixed values of the service.
 */
public final class MRGSDefine
{
	/** The key that the login providers' stored data is encrypted with. */
	public static final String PASTEBOARD_ENCRYPT_APPLICATIONS = "4f9c2e71b8d35a06";

	/** Gives the value of a key constant. */
	public static String show_encript_string(String value)
	{
		return value;
	}
}
