/*
 * Wire protocol of the remote-view session (the server follows it):
 *
 * Open:    POST <scheme>://<host>:<port>/calrinor/session
 *          body application/x-www-form-urlencoded "AppName=<app name>"; credentials as HTTP basic
 *          auth ("Authorization: Basic ...") when given, and the cookies of the cookie store
 *          (cookies the server sets are kept there for every later request).
 *          200 text/xml <Session><Id>uuid</Id></Session>; 401 when not authenticated.
 *          The session URI is /calrinor/session/<id>.
 * Send:    POST /calrinor/session/<id>/commands, body text/xml (UTF-8):
 *            <Commands><Command><Type>ResizeView</Type><Path>/Single2DView/SlicePane</Path>
 *            <Width>400</Width><Height>300</Height></Command>...</Commands>
 *          One Command per queued command, in queue order, after the command filter ran; a Type
 *          child with the command name and one child per parameter (map key = element name, or
 *          the children of the element given to queueCommand). Values are text: numbers in Java
 *          notation ("12", "1.5"), booleans "true"/"false", RemoteImageFormat as value() ("0"
 *          Tiles, "1" Jpeg, "2" Png, "4" Base64Jpeg), other enums by name ("MouseMove").
 *          A local state write is sent as the command SetValue with Path (names, or "#i" for the
 *          i-th child) and Value; every SetValue makes a new state version, even when nothing
 *          changed. The server handles the whole body before answering 204; 404 when the session
 *          is gone.
 * Receive: GET /calrinor/session/<id>/updates?version=<last state version seen, 0 at first>
 *          The server answers at once when it has a newer state or undelivered frames, otherwise
 *          after holding the request up to 10 s. 200 application/x-calrinor-parts: a sequence of
 *          parts, each being header lines "Name: value" ending in CRLF, an empty line (CRLF),
 *          then exactly Content-Length bytes. Parts:
 *            Content-Type: text/xml, State-Version: <n>   the whole app state tree <AppState>...
 *              (sent when n > version; the client compares it with its copy and raises the
 *              value-changed and child-changed events)
 *            Content-Type: image/jpeg or image/x-tile, View-Name: <view name>   one frame of that
 *              view (the newest not yet delivered), handed to the view's MultipartHandlerCallback.
 *          404 when the session is gone.
 * Close:   DELETE /calrinor/session/<id> -> 204.
 */
package calrinor.client;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.RemoteImageFormat;
import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.event.MultiCastEventHandler;
import calrinor.util.DefaultCommandFilter;
import calrinor.util.UiDispatcherUtil;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlStateManager;

/**
 * Carries one remote-view session over HTTP (protocol above): a sender thread opens the session
 * and posts the queued commands in order, a receiver thread long-polls for state and frames.
 * Connected-changed events, state events and frames are delivered on the UI thread.
 */
public class WebClient
{
	private static final Logger log = LoggerFactory.getLogger("WebClient");
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String SESSION_PATH = "/calrinor/session";

	private final XmlStateManager stateManager;
	private final CookieStore cookieStore;
	private final CloseableHttpClient http;
	private final MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs> connectedChanged =
			new MultiCastEventHandler<EventHandler<EmptyArgs>, EmptyArgs>();
	private final Map<String, MultipartHandlerCallback> multipartHandlers = new ConcurrentHashMap<String, MultipartHandlerCallback>();
	private final List<Element> queue = new ArrayList<Element>();
	/** Local writes queued so far, and how many of them the server had when the last post ended. */
	private final AtomicLong localWrites = new AtomicLong();
	private volatile long sentWrites;
	private volatile DefaultCommandFilter commandFilter = new DefaultCommandFilter();
	private volatile boolean connected;
	private volatile UUID sessionId;
	private volatile URI sessionUri;
	/** Bumped by every connect and session end; threads of an older generation stop. */
	private volatile int generation;
	private volatile HttpUriRequest pollRequest;

	private final Object pendingLock = new Object();
	private Element pendingState;
	private long pendingStateWrites;
	private final Map<String, Part> pendingFrames = new LinkedHashMap<String, Part>();
	private boolean deliveryScheduled;

	public WebClient(XmlStateManager stateManager, CookieStore cookieStore)
	{
		this.stateManager = stateManager;
		this.cookieStore = cookieStore != null ? cookieStore : new BasicCookieStore();
		PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(RegistryBuilder
				.<ConnectionSocketFactory>create().register("http", new SocketFactory(false)).register("https", new SocketFactory(true)).build());
		connections.setDefaultMaxPerRoute(4);
		http = HttpClients.custom().setConnectionManager(connections).setDefaultCookieStore(this.cookieStore)
				.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(40000).build()).build();
		stateManager.setLocalChangeListener(new EventHandler<ValueChangedEventArgs>()
		{
			@Override
			public void invoke(Object source, ValueChangedEventArgs args)
			{
				Element command = command("SetValue");
				command.addContent(new Element("Path").setText(args.getPath()));
				command.addContent(new Element("Value").setText(args.getNewValue()));
				enqueue(command, true);
			}
		});
	}

	/**
	 * Opens a session for the app on the server in the background, closing an open one first.
	 * Connected-changed handlers run once it is open, or not at all when it fails.
	 * @param serverUri scheme, host and port of the server.
	 * @param username null to rely on the cookie store alone.
	 */
	public void connect(URI serverUri, final String appName, final String username, final String password)
	{
		if (sessionUri != null)
		{
			disconnect();
		}
		final URI base = URI.create(serverUri.getScheme() + "://" + serverUri.getRawAuthority());
		final int gen;
		synchronized (this)
		{
			gen = ++generation;
		}
		startThread("WebClient sender", new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					HttpPost open = new HttpPost(base + SESSION_PATH);
					open.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("AppName", appName)), "UTF-8"));
					if (username != null)
					{
						open.addHeader("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(UTF8), Base64.NO_WRAP));
					}
					Element session = new SAXBuilder().build(new ByteArrayInputStream(execute(open))).getRootElement();
					UUID id = UUID.fromString(session.getChildTextTrim("Id"));
					if (gen != generation)
					{
						return;
					}
					sessionId = id;
					sessionUri = URI.create(base + SESSION_PATH + "/" + id);
					publishConnected(gen, true);
					startThread("WebClient receiver", new Runnable()
					{
						@Override
						public void run()
						{
							receive(gen);
						}
					});
					send(gen);
				}
				catch (Exception e)
				{
					log.warn("Remote-view session failed", e);
					endSession(gen);
				}
			}
		});
	}

	/**
	 * Closes the session. Commands not yet sent are dropped.
	 */
	public void disconnect()
	{
		final URI uri = sessionUri;
		sessionUri = null;
		endSession(generation);
		if (uri != null)
		{
			startThread("WebClient close", new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						execute(new HttpDelete(uri));
					}
					catch (IOException e)
					{
						log.debug("Closing the session failed", e);
					}
				}
			});
		}
	}

	/**
	 * Installs the filter run over the queued commands before each send.
	 */
	public void setCommandFilter(DefaultCommandFilter filter)
	{
		commandFilter = filter != null ? filter : new DefaultCommandFilter();
	}

	public boolean isConnected()
	{
		return connected;
	}

	public void addConnectedChangedHandler(EventHandler<EmptyArgs> handler)
	{
		connectedChanged.add(handler);
	}

	public void removeConnectedChangedHandler(EventHandler<EmptyArgs> handler)
	{
		connectedChanged.remove(handler);
	}

	/**
	 * Frames of the view name go to the callback (one per name; a later one replaces it).
	 */
	public void addMultipartHandler(String viewName, MultipartHandlerCallback callback)
	{
		multipartHandlers.put(viewName, callback);
	}

	public void removeMultipartHandler(String viewName)
	{
		multipartHandlers.remove(viewName);
	}

	/**
	 * Queues a command; each parameter is sent as a child named by its key.
	 */
	public void queueCommand(String name, Map<String, Object> parameters)
	{
		enqueue(createCommand(name, parameters), false);
	}

	/**
	 * Queues a command whose parameters are the children of the given element.
	 */
	public void queueCommand(String name, Element parameters)
	{
		Element command = command(name);
		for (Object child : parameters.getChildren())
		{
			command.addContent((Element) ((Element) child).clone());
		}
		enqueue(command, false);
	}

	/**
	 * The session id, or null while no session is open.
	 */
	public UUID getSessionId()
	{
		return sessionId;
	}

	public URI getSessionURI()
	{
		return sessionUri;
	}

	public CookieStore getCookieStore()
	{
		return cookieStore;
	}

	static Element createCommand(String name, Map<String, Object> parameters)
	{
		Element command = command(name);
		for (Map.Entry<String, Object> parameter : parameters.entrySet())
		{
			Object value = parameter.getValue();
			String text = value == null ? "" : value instanceof RemoteImageFormat ? String.valueOf(((RemoteImageFormat) value).value())
					: value instanceof Enum ? ((Enum<?>) value).name() : String.valueOf(value);
			command.addContent(new Element(parameter.getKey()).setText(text));
		}
		return command;
	}

	private static Element command(String name)
	{
		return new Element("Command").addContent(new Element("Type").setText(name));
	}

	private void enqueue(Element command, boolean localWrite)
	{
		synchronized (queue)
		{
			queue.add(command);
			if (localWrite)
			{
				localWrites.incrementAndGet();
			}
			queue.notifyAll();
		}
	}

	private void send(int gen) throws Exception
	{
		while (true)
		{
			List<Element> batch;
			long writes;
			synchronized (queue)
			{
				while (queue.isEmpty() && gen == generation)
				{
					queue.wait();
				}
				if (gen != generation)
				{
					return;
				}
				batch = new ArrayList<Element>(queue);
				queue.clear();
				writes = localWrites.get();
			}
			commandFilter.filterCommands(batch);
			Element commands = new Element("Commands");
			for (Element command : batch)
			{
				if (command != DefaultCommandFilter.NullCommand)
				{
					commands.addContent(command);
				}
			}
			if (!commands.getChildren().isEmpty())
			{
				HttpPost post = new HttpPost(sessionUri + "/commands");
				post.setEntity(new ByteArrayEntity(new XMLOutputter().outputString(commands).getBytes(UTF8),
						ContentType.create("text/xml", UTF8)));
				execute(post);
			}
			synchronized (queue)
			{
				sentWrites = writes;
				queue.notifyAll();
			}
		}
	}

	private void awaitSent(long writes, int gen) throws InterruptedException
	{
		synchronized (queue)
		{
			while (sentWrites < writes && gen == generation)
			{
				queue.wait();
			}
		}
	}

	private void receive(int gen)
	{
		long version = 0;
		int failures = 0;
		while (gen == generation)
		{
			long writes = sentWrites;
			HttpGet get = new HttpGet(sessionUri + "/updates?version=" + version);
			pollRequest = get;
			try
			{
				byte[] body = execute(get);
				long queued = localWrites.get();
				Element state = null;
				List<Part> frames = new ArrayList<Part>();
				for (Part part : Part.parse(body))
				{
					if ("text/xml".equals(part.type))
					{
						state = new SAXBuilder().build(new ByteArrayInputStream(part.bytes)).getRootElement();
						state.detach();
						if (writes != queued)
						{
							// It may already hold local writes still in flight, and then no newer
							// version follows: fetch it again once the server has them all.
							state = null;
							awaitSent(queued, gen);
						}
						else
						{
							version = Long.parseLong(part.headers.get("State-Version"));
						}
					}
					else
					{
						frames.add(part);
					}
				}
				deliver(state, writes, frames);
				failures = 0;
			}
			catch (StatusException e)
			{
				endSession(gen);
			}
			catch (Exception e)
			{
				if (gen == generation && ++failures >= 3)
				{
					log.warn("Remote-view session lost", e);
					endSession(gen);
				}
				else if (gen == generation)
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException interrupted)
					{
						return;
					}
				}
			}
		}
	}

	/**
	 * Hands state and frames to the UI thread, keeping only the newest state and the newest frame
	 * of each view while the UI thread has not taken them yet.
	 */
	private void deliver(Element state, long writes, List<Part> frames)
	{
		synchronized (pendingLock)
		{
			if (state != null)
			{
				pendingState = state;
				pendingStateWrites = writes;
			}
			for (Part frame : frames)
			{
				pendingFrames.remove(frame.headers.get("View-Name"));
				pendingFrames.put(frame.headers.get("View-Name"), frame);
			}
			if (deliveryScheduled || (pendingState == null && pendingFrames.isEmpty()))
			{
				return;
			}
			deliveryScheduled = true;
		}
		UiDispatcherUtil.dispatch(new Runnable()
		{
			@Override
			public void run()
			{
				Element state;
				long writes;
				List<Part> frames;
				synchronized (pendingLock)
				{
					state = pendingState;
					writes = pendingStateWrites;
					frames = new ArrayList<Part>(pendingFrames.values());
					pendingState = null;
					pendingFrames.clear();
					deliveryScheduled = false;
				}
				// A tree fetched before the server had every local write would undo them; the
				// SetValue commands make a newer version, which replaces it.
				if (state != null && writes == localWrites.get())
				{
					stateManager.replaceState(state);
				}
				for (Part frame : frames)
				{
					MultipartHandlerCallback callback = multipartHandlers.get(frame.headers.get("View-Name"));
					if (callback != null)
					{
						callback.invoke(frame.type, frame.bytes, frame.headers);
					}
				}
			}
		});
	}

	private void endSession(int gen)
	{
		final int current;
		synchronized (this)
		{
			if (gen != generation)
			{
				return;
			}
			current = ++generation;
		}
		sessionId = null;
		HttpUriRequest poll = pollRequest;
		if (poll != null)
		{
			poll.abort();
		}
		synchronized (queue)
		{
			queue.clear();
			queue.notifyAll();
		}
		publishConnected(current, false);
	}

	private void publishConnected(final int gen, final boolean value)
	{
		UiDispatcherUtil.dispatch(new Runnable()
		{
			@Override
			public void run()
			{
				if (gen == generation && connected != value)
				{
					connected = value;
					connectedChanged.invoke(WebClient.this, EmptyArgs.getInstance());
				}
			}
		});
	}

	private byte[] execute(HttpUriRequest request) throws IOException
	{
		CloseableHttpResponse response = http.execute(request);
		try
		{
			int status = response.getStatusLine().getStatusCode();
			byte[] body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
			if (status < 200 || status >= 300)
			{
				throw new StatusException(request.getMethod() + " " + request.getURI() + ": HTTP " + status);
			}
			return body;
		}
		finally
		{
			response.close();
		}
	}

	private static void startThread(String name, Runnable body)
	{
		Thread thread = new Thread(body, name);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Plain and TLS sockets (TLS checks the certificate chain and host name). httpclient's own
	 * socket factories are not used: they need members that the platform's older copies of some
	 * org.apache.http classes lack.
	 */
	public static final class SocketFactory implements LayeredConnectionSocketFactory
	{
		private final boolean secure;

		public SocketFactory(boolean secure)
		{
			this.secure = secure;
		}

		@Override
		public Socket createSocket(HttpContext context)
		{
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException
		{
			Socket plain = socket != null ? socket : createSocket(context);
			try
			{
				if (localAddress != null)
				{
					plain.bind(localAddress);
				}
				plain.connect(remoteAddress, connectTimeout);
			}
			catch (IOException e)
			{
				plain.close();
				throw e;
			}
			return secure ? createLayeredSocket(plain, host.getHostName(), remoteAddress.getPort(), context) : plain;
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException
		{
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			ssl.startHandshake();
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, ssl.getSession()))
			{
				ssl.close();
				throw new SSLPeerUnverifiedException("The certificate does not match " + target);
			}
			return ssl;
		}
	}

	private static final class StatusException extends IOException
	{
		StatusException(String message)
		{
			super(message);
		}
	}

	/**
	 * One part of an updates answer.
	 */
	private static final class Part
	{
		final Map<String, String> headers = new HashMap<String, String>();
		String type;
		byte[] bytes;

		static List<Part> parse(byte[] body) throws IOException
		{
			List<Part> parts = new ArrayList<Part>();
			int pos = 0;
			while (pos < body.length)
			{
				Part part = new Part();
				while (true)
				{
					int end = pos;
					while (end + 1 < body.length && !(body[end] == '\r' && body[end + 1] == '\n'))
					{
						end++;
					}
					if (end + 1 >= body.length)
					{
						throw new IOException("Truncated part headers");
					}
					String line = new String(body, pos, end - pos, UTF8);
					pos = end + 2;
					if (line.length() == 0)
					{
						break;
					}
					int colon = line.indexOf(':');
					part.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
				}
				int length = Integer.parseInt(part.headers.get("Content-Length"));
				if (pos + length > body.length)
				{
					throw new IOException("Truncated part");
				}
				part.type = part.headers.get("Content-Type");
				part.bytes = Arrays.copyOfRange(body, pos, pos + length);
				pos += length;
				parts.add(part);
			}
			return parts;
		}
	}
}
