package com.jalnetia.resmd.net;

import android.os.AsyncTask;

import com.jalnetia.resmd.AndroidHttpClient;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.util.concurrent.Callable;
import com.jalnetia.util.concurrent.Future;
import com.jalnetia.util.concurrent.LinkedBlockingQueue;
import com.jalnetia.util.concurrent.ThreadPoolExecutor;
import com.jalnetia.util.concurrent.TimeUnit;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Custom thread pool executor that feeds HTTP related tasks with an HTTP client
 * pre-configured with the current server host and port.
 */
public class HttpThreadPoolExecutor extends ThreadPoolExecutor 
{
	
	/** If True then the HTTP client is not authenticated. */
	private boolean authenticationFailed = false;

	/** Locks/Unlocks the authentication condition. */
	private ReentrantLock authLock = new ReentrantLock();

	/** Condition that indicates when authentication is ready. */
	private Condition authenticated = authLock.newCondition();

	/** The HTTP client that is used by the tasks to execute request/response. */
	private final AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android", false, true);

	/**
	 * Observer that can be notified when user credential input is required. If
	 * null then CredentialsRequired is not raised when authentication fails.
	 */
	private AuthenticationListener authListener;

	/**
	 * The configured server this thread pool executor and its internal HTTP
	 * client is configured to be connected to for all HTTP operations.
	 */
	private Server server;

	/**
	 * Creates a new instance using the default parameters.
	 */
	public HttpThreadPoolExecutor() {
		super(2, 15, 5L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>() ); 				
	}

	/**
	 * Returns the {@link AndroidHttpClient} this executor uses to submit requests to the server.
	 * @return Instance of http client to submit http requests to the server. 
	 */
	public AndroidHttpClient getHttpClient()
	{
		return httpClient;
	}
	
	/**
	 * Initializes a new instance using the default parameters and with the
	 * specified callback for credential errors.
	 * 
	 * @param server
	 *            The server to configure the HTTP client connection with.
	 * @param authListener
	 *            Observer that can be notified when credentials are required
	 *            during task execution.
	 */
	public HttpThreadPoolExecutor(final Server server,
			final AuthenticationListener authListener) {
		this();
		this.authListener = authListener;
		this.server = server;
	}

	@Override
	public <T> Future<T> submit(Callable<T> task)
	{
		// Injection happens before super.submit, so the task has its executor and client before it
		// can run.
		if (task instanceof HttpExecutorAware)
		{
			((HttpExecutorAware)task).setExecutor(this);
			((HttpExecutorAware)task).setClient(httpClient);
		}
		return super.submit(task);
	}
	
	@Override
	protected void beforeExecute(final Thread t, final Runnable r) {
		super.beforeExecute(t, r);

		// Workers block here while authentication has failed, so queued tasks do not start. An
		// interrupt ends the wait and restores the worker's interrupt flag.
		authLock.lock();
		try {
			while (authenticationFailed) {
				authenticated.await();
			}
		} catch (final InterruptedException e) {
			t.interrupt();
		} finally {
			authLock.unlock();
		}
	}

	/**
	 * The InterruptedException thrown here is caught by HttpCallable as a Throwable and ends the
	 * task.
	 */
	protected void waitForAuthenticated() throws InterruptedException
	{
		authLock.lock();
		try
		{
			while (authenticationFailed)
			{
				authenticated.await();
			}
		}
		finally
		{
			authLock.unlock();
		}
	}
	
	/**
	 * Returns false when there is no listener, so the caller fails instead of blocking. The flag
	 * is set and the listener is called while authLock is held. Because the lock is reentrant, a
	 * listener may call authenticate on the same thread.
	 */
	protected boolean raiseAuthenticationFailed()
	{
		boolean assigned = true;
		if (authListener == null)
		{
			assigned = false;
		}
		else
		{
			authLock.lock();
			try
			{
				authenticationFailed = true;
				authListener.credentialsRequired(this, server);
			}
			finally
			{
				authLock.unlock();
			}
		}
		return assigned;
	}
	
	/**
	 * Authenticate the internal HTTP client with the specified credentials. The
	 * pending async tasks will then barring any errors execute with success.
	 * 
	 * @param userName
	 *            The credential user name.
	 * @param password
	 *            The credential password.
	 */
	public void authenticate(final String userName, final String password) {
		// New credentials are set before the flag is cleared, so woken tasks retry with them.
		httpClient.setCredentials(server.getHostName(), server.getPort(),
				userName, password);

		authLock.lock();
		try {
			authenticationFailed = false;
			authenticated.signalAll();
		} finally {
			authLock.unlock();
		}
	}

	public void clearCredentials()
	{
		httpClient.clearCredentials();
	}
	
	public Server getServer() {
		return server;
	}

	public void setServer(final Server server) {
		this.server = server;
	}

	/**
	 * Terminates all the executing and queued tasks in the executor and
	 * calls into the HttpClient close method asynchronously.
	 */
	public synchronized void close() {
		this.shutdownNow();

		// shutdownNow has already interrupted the tasks. The client is then closed on a background
		// thread, not the caller's thread.
		final AsyncTask<Void, Void, Void> closingTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(final Void... params) {
				HttpThreadPoolExecutor.this.httpClient.close();
				return null;
			}
		};

		closingTask.execute();
	}
}
