package com.jalnetia.util.concurrent;

/**
 * The pending result of a task submitted to {@link ThreadPoolExecutor}.
 */
public interface Future<V>
{
	/**
	 * Waits for the task to end.
	 * 
	 * @throws InterruptedException if the waiting thread is interrupted
	 * @throws ExecutionException if the task threw; its cause is what the task threw
	 */
	V get() throws InterruptedException, ExecutionException;

	boolean isDone();

	/**
	 * @param mayInterruptIfRunning true to interrupt the thread running the task
	 * @return false if the task could not be cancelled, as when it has already ended
	 */
	boolean cancel(boolean mayInterruptIfRunning);
}
