package com.jalnetia.util.concurrent;

/**
 * Thread pool that runs {@link Callable}s and answers with {@link Future}s; the pool itself is
 * java.util.concurrent.ThreadPoolExecutor (core threads, queueing, beforeExecute, shutdownNow).
 */
public class ThreadPoolExecutor extends java.util.concurrent.ThreadPoolExecutor
{
	public ThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			LinkedBlockingQueue<Runnable> workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit.toJdk(), workQueue);
	}

	/**
	 * Queues the task. The returned future's get throws this package's ExecutionException with
	 * the task's own exception as the cause.
	 */
	public <T> Future<T> submit(final Callable<T> task)
	{
		final java.util.concurrent.Future<T> future = super.submit(new java.util.concurrent.Callable<T>()
		{
			@Override
			public T call() throws Exception
			{
				return task.call();
			}
		});
		return new Future<T>()
		{
			@Override
			public T get() throws InterruptedException, ExecutionException
			{
				try
				{
					return future.get();
				}
				catch (java.util.concurrent.ExecutionException e)
				{
					throw new ExecutionException(e.getCause());
				}
			}

			@Override
			public boolean isDone()
			{
				return future.isDone();
			}

			@Override
			public boolean cancel(boolean mayInterruptIfRunning)
			{
				return future.cancel(mayInterruptIfRunning);
			}
		};
	}

	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException
	{
		return super.awaitTermination(timeout, unit.toJdk());
	}
}
