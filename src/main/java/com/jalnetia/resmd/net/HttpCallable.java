package com.jalnetia.resmd.net;

import com.jalnetia.resmd.AndroidHttpClient;
import com.jalnetia.util.concurrent.Callable;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * An asynchronous task for HttpThreadPoolExecutor that performs prerequisite
 * and post request actions that require the HTTP client to be initialized.
 * Derived types implement createRequest and processResponse to perform
 * task / request specific logic.
 */
public abstract class HttpCallable<T> implements Callable<T>, HttpExecutorAware
{
	/**
	 * Both fields are set by HttpThreadPoolExecutor.submit and must be set before call runs.
	 */
	private HttpThreadPoolExecutor executor;
	private AndroidHttpClient client;

	/** Ignore redirects when checking for a redirect to a login page. */
	private boolean ignoreRedirects;
	
	public HttpCallable()
	{
		super();
	}
	
	public HttpCallable(boolean ignoreRedirects)
	{
		this();
		this.ignoreRedirects = ignoreRedirects;
	}

	@Override
	public void setExecutor(final HttpThreadPoolExecutor executor)
	{
		this.executor = executor;
	}

	public HttpThreadPoolExecutor getExecutor()
	{
		return executor;
	}
	
	private AndroidHttpClient getClient()
	{
		return client;
	}
	
	@Override
	public void setClient(AndroidHttpClient client)
	{
		this.client = client;
	}

	@Override
	public T call() throws Exception
	{
		// The loop repeats only after a SecurityException that a listener accepts.
		// Thread.interrupted also clears the interrupt flag.
		while (!Thread.interrupted())
		{
			try
			{
				// If the credentials are invalid this will block via
				// the thread pool executor's Condition until the user
				// provides new credentials.
				executor.waitForAuthenticated();

				final HttpUriRequest request = createRequest();

				// Executes the HTTP request.
				final HttpResponse response = getClient().execute(request);
				final int statusCode = response.getStatusLine().getStatusCode();
				try
				{
					if (statusCode == HttpStatus.SC_UNAUTHORIZED)
					{
						// Basic authentication failure.
						throw new SecurityException("Authentication Failed: Basic");
					}
					// A 302 whose Location contains "login" counts as a form-login failure.
					// ignoreRedirects turns this check off.
					if (!ignoreRedirects && statusCode == HttpStatus.SC_MOVED_TEMPORARILY && response.containsHeader("Location"))
					{
						final String value = response.getLastHeader("Location").getValue();
						if (value.contains("login"))
						{
							// Form based authentication failure.
							throw new SecurityException("Authentication Failed: Redirect");
						}
					}
					
					// Only 2xx reaches processResponse. Every other status ends in the IOException
					// below.
					if (statusCode >= HttpStatus.SC_OK && statusCode < HttpStatus.SC_MULTIPLE_CHOICES)
					{
						// The finally block still closes the entity after this returns, so
						// processResponse must finish reading the body first.
						return processResponse(response);
					}
				}
				finally
				{
					// This block should be taken care of by processResponse, but just in case not...
					// if not consume, the connection is lost and cannot be reused by the connection pool
					consume(response.getEntity());
				}
				throw new IOException(
							"Web request for " + request.getURI().toString() +
							" failed with status code " + statusCode);
			}
			catch (SecurityException ex)
			{
				// If the execute above fails with a security exception and we have an observer
				// that can update the credentials, force the execution to wait for authentication
				// again then retry the current execution request.
				if (executor.raiseAuthenticationFailed() == false)
				{
					// With no listener there is no way to get new credentials, so the task fails
					// instead of waiting forever.
					throw ex;
				}
			}
			catch (Throwable ex)
			{
				// All non-security exceptions terminate the task.
				throw ex;
			}
		}

		// Reached only when the thread is interrupted before an attempt starts.
		throw new InterruptedException("Task interrupted.");
	}

	/**
	 * Consumes any response data. Closes any underlying streams. This is needed if the underlying 
	 * connection of the entity instance is used after it is would normally in an exception situation.
	 * 
	 * @param entity HTTP entity
	 * @throws IOException underlying I/O exception on close  
	 */
	private static void consume (HttpEntity entity)
			throws IOException 
	{
		if (entity != null) 
		{
			if (entity.isStreaming()) 
			{
				InputStream instream = entity.getContent();
				if (instream != null) 
				{
					instream.close();
				}
			}
		}
	}
	
	
	/**
	 * Return the actual request to execute.
	 * 
	 * @return The subclass specific HTTP request type to execute.
	 */
	protected abstract HttpUriRequest createRequest() throws Exception;
	
	/**
	 * 
	 * @param response
	 *            The HTTP response of the now complete client operation.
	 * @return The subclass specific result from the completed request.
	 * @throws Exception
	 *             in the event that processing the response fails due to HTTP
	 *             client errors (network issues), failure to authenticate with
	 *             the the HTTP service (unauthorized), or timeout.
	 */
	protected abstract T processResponse(HttpResponse response) throws Exception;
}
