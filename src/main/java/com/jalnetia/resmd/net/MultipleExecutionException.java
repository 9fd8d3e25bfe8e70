package com.jalnetia.resmd.net;

import java.util.List;

/**
 * Thrown by {@link MultiHttpCallable#call()} when callables of the batch failed. Each error is an
 * ExecutionException whose cause is what that callable threw, in the order they were added.
 */
public class MultipleExecutionException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final List<Throwable> errors;

	public MultipleExecutionException(List<Throwable> errors)
	{
		super(errors.size() + " task(s) failed, first: " + errors.get(0).getCause());
		this.errors = errors;
	}

	public List<Throwable> getErrors()
	{
		return errors;
	}
}
