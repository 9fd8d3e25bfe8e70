package com.jalnetia.util;

/**
 * Logging facade of the app: hands each call on to android.util.Log, with the same argument order.
 */
public final class Log
{
	private Log()
	{
	}

	public static void d(String tag, String msg)
	{
		android.util.Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr)
	{
		android.util.Log.d(tag, msg, tr);
	}

	public static void i(String tag, String msg)
	{
		android.util.Log.i(tag, msg);
	}

	public static void i(String tag, String msg, Throwable tr)
	{
		android.util.Log.i(tag, msg, tr);
	}

	public static void w(String tag, String msg)
	{
		android.util.Log.w(tag, msg);
	}

	public static void e(String tag, String msg)
	{
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr)
	{
		android.util.Log.e(tag, msg, tr);
	}
}
