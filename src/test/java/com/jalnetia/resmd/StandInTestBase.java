package com.jalnetia.resmd;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.net.HttpThreadPoolExecutor;
import com.jalnetia.util.concurrent.Future;

import java.net.URI;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import calrinor.client.Framework;
import standin.StandInServer;

/**
 * The stand-in started in-process for each test, the app's connection to it and a remote-view
 * framework's, and the wait for work on other threads.
 */
public abstract class StandInTestBase {

	protected StandInServer standIn;
	protected ResMDApplication application;
	/** The app's current connection once logIn has made it. */
	protected ServerConnection connection;

	@Before
	public void startStandIn() throws Exception {
		standIn = StandInServer.start(0);
		application = (ResMDApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopStandIn() {
		if (connection != null) {
			connection.destroy();
		}
		ResMDApplication.setCurrentServerConnection(null);
		standIn.stop();
	}

	/** Makes the app's current connection one to the stand-in, logged in as doctor; nothing is sent yet. */
	protected void logIn() {
		if (connection == null) {
			connection = new ServerConnection(application);
			ResMDApplication.setCurrentServerConnection(connection);
		}
		Server server = new Server("stand-in", "127.0.0.1", standIn.getPort(), false, false);
		connection.setExecutor(new HttpThreadPoolExecutor(server, null));
		connection.setServer(server, true);
		connection.getExecutor().authenticate("doctor", "doctor123");
	}

	/** Logs in and connects: the server's versions and configuration are read. */
	protected boolean connect() throws Exception {
		logIn();
		return run(connection.connectToServer(connection.getServer()));
	}

	/** Runs the callable on the connection's executor and returns its result. */
	protected <T> T run(com.jalnetia.util.concurrent.Callable<T> callable) throws Exception {
		Future<T> future = connection.getExecutor().submit(callable);
		waitFor(future::isDone);
		return future.get();
	}

	/** Connects the framework's web client to the stand-in as doctor and waits for the app state. */
	protected void connect(Framework framework) throws Exception {
		framework.getWebClient().connect(URI.create("http://127.0.0.1:" + standIn.getPort()), "ResMD", "doctor", "doctor123");
		waitFor(() -> framework.getWebClient().isConnected() && framework.isStateInitialized());
	}

	/**
	 * Lets the main looper and its clock run until the condition holds; fails after 20 s. Runs the
	 * looper before the first check, so work that a click only posted has started.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.call()) {
			if (System.nanoTime() - deadline > 0) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}
}
