package com.jalnetia.util.concurrent;

/**
 * Thrown when the result of a task is asked for and the task threw; the cause is what it threw.
 */
public class ExecutionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ExecutionException(Throwable cause)
	{
		super(cause);
	}
}
