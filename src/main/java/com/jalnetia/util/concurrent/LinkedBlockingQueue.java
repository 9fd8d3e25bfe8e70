package com.jalnetia.util.concurrent;

/**
 * Unbounded FIFO work queue for {@link ThreadPoolExecutor}.
 */
public class LinkedBlockingQueue<E> extends java.util.concurrent.LinkedBlockingQueue<E>
{
	private static final long serialVersionUID = 1L;

	public LinkedBlockingQueue()
	{
		super();
	}
}
