package com.jalnetia.resmd;

/**
 * A callback with one argument, which may be null. It runs on whatever thread calls it.
 */
public interface ResmdCallBack<T>
{
	void execute(T param);
}
