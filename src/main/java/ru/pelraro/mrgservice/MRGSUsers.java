package ru.pelraro.mrgservice;

/**
 * The game's users at the service.
 */
public final class MRGSUsers
{
	private static final MRGSUsers instance = new MRGSUsers();

	/**
	 * volatile, so a change on one thread is seen by the others.
	 */
	private volatile String currentUserId;

	public static MRGSUsers instance()
	{
		return instance;
	}

	/** The game's current user; null while none is set. */
	public String getCurrentUserId()
	{
		return currentUserId;
	}

	public void setCurrentUserId(String userId)
	{
		currentUserId = userId;
	}
}
