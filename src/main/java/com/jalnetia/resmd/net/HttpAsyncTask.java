package com.jalnetia.resmd.net;

import android.os.Handler;
import android.os.Looper;

import com.jalnetia.resmd.AndroidHttpClient;
import com.jalnetia.util.Log;
import com.jalnetia.util.concurrent.Callable;
import com.jalnetia.util.concurrent.Future;

/**
 * Runs a callable on an HttpThreadPoolExecutor and reports its outcome on the UI thread: onSuccess
 * with its result or onFailure with what it threw. After cancel() neither is called; cancel calls
 * onCancelled at once, and does nothing once the outcome has been reported.
 */
public class HttpAsyncTask<T>
{
	private static final String TAG = "HttpAsyncTask";

	private final HttpThreadPoolExecutor executor;
	private final Callable<T> callable;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private Future<T> future;
	/** Set on the UI thread when the outcome has been reported or the task cancelled. */
	private boolean finished;

	public HttpAsyncTask(HttpThreadPoolExecutor executor, Callable<T> callable)
	{
		this.executor = executor;
		this.callable = callable;
	}

	/**
	 * Submits the callable and returns at once. Call on the UI thread.
	 */
	public void execute()
	{
		future = executor.submit(new Runner());
	}

	/**
	 * Interrupts the callable, discards its outcome and calls onCancelled. Call on the UI thread.
	 */
	public void cancel()
	{
		if (finished)
		{
			return;
		}
		finished = true;
		if (future != null)
		{
			future.cancel(true);
		}
		onCancelled();
	}

	protected void onSuccess(T value)
	{
	}

	protected void onFailure(Throwable ex)
	{
		Log.e(TAG, "Task failed", ex);
	}

	protected void onCancelled()
	{
	}

	private void report(final T value, final Throwable error)
	{
		uiHandler.post(new Runnable()
		{
			public void run()
			{
				if (finished)
				{
					return;
				}
				finished = true;
				if (error == null)
				{
					onSuccess(value);
				}
				else
				{
					onFailure(error);
				}
			}
		});
	}

	/**
	 * Runs the callable on the pool and posts its outcome. It passes the executor and client that
	 * submit injects on to the callable.
	 */
	private final class Runner implements Callable<T>, HttpExecutorAware
	{
		@Override
		public void setExecutor(HttpThreadPoolExecutor executor)
		{
			if (callable instanceof HttpExecutorAware)
			{
				((HttpExecutorAware) callable).setExecutor(executor);
			}
		}

		@Override
		public void setClient(AndroidHttpClient client)
		{
			if (callable instanceof HttpExecutorAware)
			{
				((HttpExecutorAware) callable).setClient(client);
			}
		}

		@Override
		public T call()
		{
			try
			{
				final T value = callable.call();
				report(value, null);
				return value;
			}
			catch (Throwable ex)
			{
				report(null, ex);
				return null;
			}
		}
	}
}
