package com.jalnetia.resmd.net;

import android.os.Handler;
import android.os.Looper;

import com.jalnetia.resmd.AndroidHttpClient;
import com.jalnetia.util.concurrent.Callable;
import com.jalnetia.util.concurrent.ExecutionException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Runs several callables as one task of an HttpThreadPoolExecutor. They run one after the other on
 * the thread that runs this task, so a batch never waits for pool threads that other batches hold.
 * Each outcome goes to the callable's TaskStatusHandler on the Handler's thread, and call() returns
 * only after every status handler has run.
 */
public class MultiHttpCallable implements Callable<Boolean>, HttpExecutorAware
{
	private final Handler handler;
	private final List<Entry<?>> entries = new ArrayList<Entry<?>>();
	private HttpThreadPoolExecutor executor;
	private AndroidHttpClient client;

	/**
	 * @param handler Handler of the thread the status handlers run on
	 */
	public MultiHttpCallable(Handler handler)
	{
		this.handler = handler;
	}

	/**
	 * @param callable the callable to run
	 * @param required true if the batch fails when this callable fails: the failure is then also
	 *            gathered into the MultipleExecutionException that call() throws. With false the
	 *            failure reaches only statusHandler.
	 * @param statusHandler receives the result or the failure
	 */
	public <T> void add(Callable<T> callable, boolean required, TaskStatusHandler<T> statusHandler)
	{
		entries.add(new Entry<T>(callable, required, statusHandler));
	}

	@Override
	public void setExecutor(HttpThreadPoolExecutor executor)
	{
		this.executor = executor;
	}

	@Override
	public void setClient(AndroidHttpClient client)
	{
		this.client = client;
	}

	/**
	 * @return true when every required callable succeeded
	 * @throws MultipleExecutionException with one ExecutionException per failed required callable,
	 *             whose cause is what the callable threw
	 * @throws InterruptedException when the batch is cancelled; the callables after it do not run
	 */
	@Override
	public Boolean call() throws Exception
	{
		final List<Throwable> errors = new ArrayList<Throwable>();
		for (Entry<?> entry : entries)
		{
			if (Thread.currentThread().isInterrupted())
			{
				throw new InterruptedException("Task interrupted.");
			}
			final Throwable error = entry.run();
			if (error instanceof InterruptedException)
			{
				throw (InterruptedException) error;
			}
			if (error != null && entry.required)
			{
				errors.add(new ExecutionException(error));
			}
		}
		if (!errors.isEmpty())
		{
			throw new MultipleExecutionException(errors);
		}
		return Boolean.TRUE;
	}

	private final class Entry<T>
	{
		final Callable<T> callable;
		final boolean required;
		final TaskStatusHandler<T> statusHandler;

		Entry(Callable<T> callable, boolean required, TaskStatusHandler<T> statusHandler)
		{
			this.callable = callable;
			this.required = required;
			this.statusHandler = statusHandler;
		}

		/**
		 * Runs the callable and reports its outcome; returns what it threw, or null.
		 */
		Throwable run() throws InterruptedException
		{
			if (callable instanceof HttpExecutorAware)
			{
				((HttpExecutorAware) callable).setExecutor(executor);
				((HttpExecutorAware) callable).setClient(client);
			}
			T value = null;
			Throwable error = null;
			try
			{
				value = callable.call();
			}
			catch (Throwable ex)
			{
				error = ex;
			}
			if (!(error instanceof InterruptedException))
			{
				report(value, error);
			}
			return error;
		}

		/**
		 * Runs the status handler on the Handler's thread and waits until it has run.
		 */
		private void report(final T value, final Throwable error) throws InterruptedException
		{
			final CountDownLatch done = new CountDownLatch(1);
			final Runnable reporting = new Runnable()
			{
				public void run()
				{
					try
					{
						if (error == null)
						{
							statusHandler.onSuccess(value);
						}
						else
						{
							statusHandler.onFailure(error);
						}
					}
					finally
					{
						done.countDown();
					}
				}
			};
			if (handler.getLooper() == Looper.myLooper())
			{
				reporting.run();
			}
			else
			{
				if (handler.post(reporting))
				{
					done.await();
				}
			}
		}
	}
}
