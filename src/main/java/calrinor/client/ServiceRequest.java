package calrinor.client;

import java.net.URI;
import java.net.URISyntaxException;

import org.jdom.Element;

import calrinor.event.EventHandler;
import calrinor.util.StringUtil;
import calrinor.util.UiDispatcherUtil;

/**
 * Base class which represents an asynchronous service request.
 */
public abstract class ServiceRequest
{

	private volatile EventHandler<ServiceRequestCompletedEventArgs> handler;
	/**
	 * Cached URI. Null means a setter has changed a part, and getUri rebuilds it on the next read.
	 */
	private volatile URI uri;
	private final String originalUrl;
	private volatile String fragment;
	private volatile String path;
	private volatile String query;
	private volatile ServiceRequestMethod method;
	private volatile ServiceRequestStatus status;
	private volatile Throwable exception;

	/**
	 * Initializes a new instance of the {@link ServiceRequest} class.
	 * @param url The request URI in string format.
	 * @param method The HTTP request method.
	 * @throws URISyntaxException The URL was not well-formed.
	 */
	protected ServiceRequest(final String url, final ServiceRequestMethod method) throws URISyntaxException
	{
		this(new URI(url), method);
	}

	/**
	 * Initializes a new instance of the {@link ServiceRequest} class.
	 * @param uri The request URI.
	 * @param method The HTTP request method.
	 */
	protected ServiceRequest(final URI uri, final ServiceRequestMethod method)
	{
		if (uri == null)
			throw new IllegalArgumentException("uri cannot be null");

		this.uri = uri;
		// Fixed at construction. The setters never change it, and getUri takes only the scheme and
		// authority from it.
		this.originalUrl = uri.toString();
		this.fragment = uri.getFragment();
		this.path = uri.getPath();
		this.query = uri.getQuery();
		this.method = method;
		this.status = ServiceRequestStatus.NotStarted;
		this.exception = null;
	}

	/**
	 * Only one handler is held. A later call replaces the earlier one, and null turns completion
	 * notification off.
	 */
	public void setCompletedHandler(EventHandler<ServiceRequestCompletedEventArgs> handler)
	{
		this.handler = handler;
	}

	public String getOriginalUrl()
	{
		return originalUrl;
	}

	/**
	 * Gets the URI, rebuilding it from the current path, query and fragment if needed.
	 * @return the URI.
	 * @throws URISyntaxException The rebuilt URI was not well-formed.
	 */
	public URI getUri() throws URISyntaxException
	{
		if (uri == null)
		{
			URI originalUri = new URI(originalUrl);
			// The multi-argument URI constructor quotes illegal characters and keeps existing
			// escaped octets, so the parts may be stored escaped or unescaped.
			uri = new URI(originalUri.getScheme(), originalUri.getAuthority(), path, query, fragment);
		}

		return uri;
	}

	/**
	 * Sets the path portion of the request URI.
	 * @param path The path.
	 */
	public void setPath(final String path)
	{
		if (StringUtil.isNullOrEmpty(path))
			throw new IllegalArgumentException("path cannot be empty or null.");

		// An unchanged path keeps the cached URI. setQuery and setFragment always clear the cache,
		// even for an equal value.
		if (!this.path.equals(path))
		{
			this.path = path;
			this.uri = null;
		}
	}

	/**
	 * Gets the request path, or {@code null} if not set.
	 * @return the request path.
	 */
	public String getPath()
	{
		return path;
	}

	/**
	 * Sets the query string (excluding the leading '?' character).  The query string can be specified in
	 * either escaped or unescaped form.
	 * @param query the query string (excluding the leading '?' character).
	 */
	public void setQuery(final String query)
	{		
		this.query = query;
		this.uri = null;
	}

	/**
	 * Gets the query string (excluding the leading '?' character).
	 * @return the query string (excluding the leading '?' character).
	 */
	public String getQuery()
	{
		return query;
	}

	/**
	 * Sets the url fragment (excluding the leading '#' character).  The fragment can be specified in either escaped or unescaped form.
	 * @param fragment the url fragment (excluding the leading '#' character).
	 */
	public void setFragment(final String fragment)
	{
		this.fragment = fragment;
		this.uri = null;
	}

	/**
	 * Gets the url fragment (excluding the leading '#' character).
	 * @return the url fragment (excluding the leading '#' character).
	 */
	public String getFragment()
	{
		return fragment;
	}

	/**
	 * Gets the HTTP request method.
	 * @return the HTTP request method.
	 */
	public ServiceRequestMethod getMethod()
	{
		return method;
	}

	/**
	 * Specifies the HTTP request method.
	 * @param method The HTTP request method.
	 */
	public void setMethod(final ServiceRequestMethod method)
	{
		this.method = method;
	}

	/**
	 * The exception that occurred while executing the request.  Valid once {@link #getStatus()} is {@link ServiceRequestStatus#Failure}.
	 * @return {@code null} unless an exception has occurred.
	 */
	public Throwable getException()
	{
		return exception;
	}

	/**
	 * Sets the exception.
	 * @param exception the exception.
	 */
	public void setException(Throwable exception)
	{
		this.exception = exception;
	}

	/**
	 * The raw xml response.
	 * @return the xml response; otherwise {@code null} if there is no xml response.
	 */
	public abstract Element getXml();

	/**
	 * Sets the raw XML response.
	 * @param value the XML response.
	 */
	public abstract void setXml(Element value);

	/**
	 * The current status of the request.
	 */
	public ServiceRequestStatus getStatus()
	{
		return status;
	}

	/**
	 * Sets the status
	 * @param status the service request status.
	 */
	public void setStatus(final ServiceRequestStatus status)
	{
		// Status is written before the handler is dispatched, so the handler sees the final status
		// through getStatus.
		this.status = status;

		// The handler is dispatched on every call that sets Success or Failure, including repeated
		// calls with the same value.
		if (status == ServiceRequestStatus.Success || status == ServiceRequestStatus.Failure)
		{
			// If we have a completed handler, invoke it
			if (handler != null)
			{
				UiDispatcherUtil.invoke(handler, this, new ServiceRequestCompletedEventArgs(this));
			}
		}
	}
}
