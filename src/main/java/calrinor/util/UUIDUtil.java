package calrinor.util;

import java.util.UUID;

/**
 * UUID helpers.
 */
public final class UUIDUtil
{
	/**
	 * The all-zero UUID, standing for "no id".
	 */
	public static final UUID EmptyUUID = new UUID(0L, 0L);

	private UUIDUtil()
	{
	}
}
