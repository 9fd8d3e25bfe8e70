package com.jalnetia.resmd.net;

import com.jalnetia.util.Log;

/**
 * Receives the outcome of one callable of a {@link MultiHttpCallable}: exactly one of onSuccess or
 * onFailure, on the thread of the MultiHttpCallable's Handler.
 */
public abstract class TaskStatusHandler<T>
{
	/**
	 * @param value the callable's result; may be null
	 */
	protected abstract void onSuccess(T value);

	/**
	 * @param ex what the callable threw
	 */
	protected void onFailure(Throwable ex)
	{
		Log.w("TaskStatusHandler", "Task failed: " + ex);
	}
}
