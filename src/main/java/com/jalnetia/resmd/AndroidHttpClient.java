package com.jalnetia.resmd;

import calrinor.client.WebClient;
import com.jalnetia.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The HTTP client of one connection. One instance is shared by all the worker threads of an
 * HttpThreadPoolExecutor, so it pools its connections thread-safely. It keeps the connection's
 * cookie store (the session cookie) and Basic credentials scoped to the server's host and port.
 * Certificates and host names are verified (WebClient.SocketFactory).
 */
public final class AndroidHttpClient
{
	private static final int CONNECT_TIMEOUT_MS = 20000;
	private static final int SOCKET_TIMEOUT_MS = 60000;
	private static final int MAX_CONNECTIONS = 15;

	private final CloseableHttpClient client;
	private final BasicCredentialsProvider credentials = new BasicCredentialsProvider();
	private final CookieStore cookieStore = new BasicCookieStore();

	/**
	 * @param userAgent User-Agent header of every request
	 * @param followRedirects false to hand redirects to the caller, which looks for a 302 to a
	 *            login page
	 * @param useCookies true to keep and send the cookies the server sets
	 */
	public static AndroidHttpClient newInstance(String userAgent, boolean followRedirects, boolean useCookies)
	{
		return new AndroidHttpClient(userAgent, followRedirects, useCookies);
	}

	private AndroidHttpClient(String userAgent, boolean followRedirects, boolean useCookies)
	{
		final PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", new WebClient.SocketFactory(false))
						.register("https", new WebClient.SocketFactory(true)).build());
		connections.setDefaultMaxPerRoute(MAX_CONNECTIONS);
		connections.setMaxTotal(MAX_CONNECTIONS * 2);
		final HttpClientBuilder builder = HttpClientBuilder.create()
				.setUserAgent(userAgent)
				.setConnectionManager(connections)
				.setDefaultCredentialsProvider(credentials)
				.setDefaultRequestConfig(RequestConfig.custom()
						.setConnectTimeout(CONNECT_TIMEOUT_MS)
						.setSocketTimeout(SOCKET_TIMEOUT_MS).build());
		if (!followRedirects)
		{
			builder.disableRedirectHandling();
		}
		if (useCookies)
		{
			builder.setDefaultCookieStore(cookieStore);
		}
		else
		{
			builder.disableCookieManagement();
		}
		client = builder.build();
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException
	{
		return client.execute(request);
	}

	/**
	 * Answers Basic challenges of host:port with these credentials from now on.
	 */
	public void setCredentials(String host, int port, String user, String password)
	{
		credentials.clear();
		credentials.setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(user, password));
	}

	public void clearCredentials()
	{
		credentials.clear();
	}

	/**
	 * @return the cookies of this connection, shared with whoever hands the session on
	 */
	public CookieStore getCookieStore()
	{
		return cookieStore;
	}

	/**
	 * Closes the pooled connections; the client cannot be used afterwards.
	 */
	public void close()
	{
		try
		{
			client.close();
		}
		catch (IOException e)
		{
			Log.w("AndroidHttpClient", "close failed: " + e.getMessage());
		}
	}
}
