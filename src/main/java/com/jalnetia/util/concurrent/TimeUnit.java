package com.jalnetia.util.concurrent;

/**
 * Time units of {@link ThreadPoolExecutor}, one for one with java.util.concurrent.TimeUnit.
 */
public enum TimeUnit
{
	NANOSECONDS, MICROSECONDS, MILLISECONDS, SECONDS, MINUTES, HOURS, DAYS;

	/**
	 * @return the java.util.concurrent unit of the same name
	 */
	java.util.concurrent.TimeUnit toJdk()
	{
		return java.util.concurrent.TimeUnit.valueOf(name());
	}
}
