package com.jalnetia.resmd.task;

/**
 * Results a server task ends with, as its app-state entry reports them.
 */
public enum TaskResultType
{
	/** The task finished successfully. */
	COMPLETE,
	/** The task failed; the extended result tells why. */
	FAILED,
	/** The task ended with a message for the user in the extended result. */
	ALERT,
	/** No result, or one this client does not know. */
	UNKNOWN;

	/**
	 * @return the type named by result, ignoring case; UNKNOWN for null, empty or unknown text
	 */
	public static TaskResultType fromString(String result)
	{
		if (result != null)
		{
			for (TaskResultType type : values())
			{
				if (type.name().equalsIgnoreCase(result.trim()))
				{
					return type;
				}
			}
		}
		return UNKNOWN;
	}
}
