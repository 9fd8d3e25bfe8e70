/*
 * Checks the application's inactivity timer. A receiver records the last dotted part of each
 * warning or timeout broadcast, and a connection with credentials is made current. The main looper
 * is then advanced in whole seconds to reach each deadline. The test relies on onUserInteraction
 * restarting the count and on the timeout clearing the connection's user name.
 */
package com.jalnetia.resmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.jalnetia.resmd.model.Server;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InactivityTimerTest
{
	/**
	 * Action suffixes in arrival order, so each assertion can compare the list's text, e.g.
	 * "[INACTIVITY_WARNING]".
	 */
	private final List<String> received = new ArrayList<String>();

	@After
	public void tearDown()
	{
		// Clears the static current connection so a later test does not start with this test's
		// session.
		ResMDApplication.setCurrentServerConnection(null);
	}

	private void idle(int seconds)
	{
		// Runs the main looper's tasks that fall due within the span; the timer's delayed posts
		// only fire through this.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void warningThenTimeoutAndInteractionStartsAgain()
	{
		ResMDApplication application = (ResMDApplication) RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(ResMDApplication.ACTION_INACTIVITY_WARNING);
		filter.addAction(ResMDApplication.ACTION_INACTIVITY_TIMEOUT);
		application.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		ServerConnection connection = new ServerConnection(application);
		connection.setServer(new Server("s", "127.0.0.1", 1, false, false), false);
		connection.setCredentials("doctor", "doctor123");
		ResMDApplication.setCurrentServerConnection(connection);

		// No configuration: the server's default of ten minutes, the warning a minute before.
		application.setTimeoutEnabled(true);
		// 530 s is short of the warning at 540 s. The interaction restarts the count, so after
		// another 530 s nothing has arrived. 20 s more is 550 s, past the warning, and 60 s more
		// is 610 s, past the 600 s timeout.
		idle(530);
		application.onUserInteraction();
		idle(530);
		assertEquals("[]", received.toString());
		idle(20);
		assertEquals("[INACTIVITY_WARNING]", received.toString());
		idle(60);
		assertEquals("[INACTIVITY_WARNING, INACTIVITY_TIMEOUT]", received.toString());
		assertNull(connection.getUserName());

		// The timed-out session stays off until it is enabled again.
		application.onUserInteraction();
		idle(1200);
		assertEquals(2, received.size());
	}
}
