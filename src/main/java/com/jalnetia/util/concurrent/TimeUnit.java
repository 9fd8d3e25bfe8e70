package com.jalnetia.util.concurrent;

/**
 * Time units of {@link ThreadPoolExecutor}, named as in java.util.concurrent.TimeUnit.
 */
public enum TimeUnit
{
	SECONDS;

	/**
	 * @return the java.util.concurrent unit of the same name
	 */
	java.util.concurrent.TimeUnit toJdk()
	{
		return java.util.concurrent.TimeUnit.valueOf(name());
	}
}
