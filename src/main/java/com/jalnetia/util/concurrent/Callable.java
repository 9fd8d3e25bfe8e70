package com.jalnetia.util.concurrent;

/**
 * A task that returns a result and may throw; the unit of work of {@link ThreadPoolExecutor}.
 */
public interface Callable<V>
{
	V call() throws Exception;
}
