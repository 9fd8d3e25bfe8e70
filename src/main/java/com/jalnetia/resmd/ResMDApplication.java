package com.jalnetia.resmd;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.jalnetia.resmd.model.Server;
import com.jalnetia.util.Log;

/**
 * The application object: holds the current server connection and the inactivity timer. While the
 * timer is enabled, user interaction restarts it; when it runs out it first sends the
 * INACTIVITY_WARNING broadcast and, a minute later (half the time for short timeouts), ends the
 * session and sends INACTIVITY_TIMEOUT. The time comes from the current server's configuration.
 */
public class ResMDApplication extends Application
{
	private static final String TAG = "ResMDApplication";

	public static final String ACTION_INACTIVITY_WARNING = "com.jalnetia.resmd.intent.action.INACTIVITY_WARNING";
	public static final String ACTION_INACTIVITY_TIMEOUT = "com.jalnetia.resmd.intent.action.INACTIVITY_TIMEOUT";

	/** How long before the timeout the warning comes. */
	private static final long WARNING_LEAD_MILLISECONDS = 60000L;

	private static ServerConnection currentServerConnection;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean timeoutEnabled;

	private final Runnable warning = new Runnable()
	{
		public void run()
		{
			Log.d(TAG, "Inactivity warning");
			sendBroadcast(new Intent(ACTION_INACTIVITY_WARNING).setPackage(getPackageName()));
		}
	};

	private final Runnable timeout = new Runnable()
	{
		public void run()
		{
			Log.d(TAG, "Inactivity timeout");
			ServerConnection connection = getCurrentServerConnection();
			if (connection != null)
			{
				connection.disconnect();
			}
			setTimeoutEnabled(false);
			sendBroadcast(new Intent(ACTION_INACTIVITY_TIMEOUT).setPackage(getPackageName()));
		}
	};

	/**
	 * May be null: no connection has been made, or it has been dropped.
	 */
	public static synchronized ServerConnection getCurrentServerConnection()
	{
		return currentServerConnection;
	}

	public static synchronized void setCurrentServerConnection(ServerConnection serverConnection)
	{
		currentServerConnection = serverConnection;
	}

	/**
	 * Every activity forwards its user interaction here.
	 */
	public void onUserInteraction()
	{
		resetTimeout();
	}

	/**
	 * Starts the inactivity time again, if the timer is enabled.
	 */
	public void resetTimeout()
	{
		if (timeoutEnabled)
		{
			startTimer();
		}
	}

	/**
	 * Turns the timer on (starting the time afresh) or off.
	 */
	public void setTimeoutEnabled(boolean enabled)
	{
		timeoutEnabled = enabled;
		handler.removeCallbacks(warning);
		handler.removeCallbacks(timeout);
		if (enabled)
		{
			startTimer();
		}
	}

	private void startTimer()
	{
		handler.removeCallbacks(warning);
		handler.removeCallbacks(timeout);
		ServerConnection connection = getCurrentServerConnection();
		Server server = (connection != null && connection.getServer() != null) ? connection.getServer() : new Server();
		long timeoutMilliseconds = server.getSessionTimeoutMilliseconds();
		handler.postDelayed(warning, timeoutMilliseconds - Math.min(WARNING_LEAD_MILLISECONDS, timeoutMilliseconds / 2));
		handler.postDelayed(timeout, timeoutMilliseconds);
	}
}
