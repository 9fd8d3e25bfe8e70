/*
 * Stand-in for the imaging server (a renderer and a server of other machines' data, which cannot be
 * had here). A small JDK-only HTTP server on 127.0.0.1 that answers the app's requests by computing
 * from its own data set in stubs/data and from the request. Not part of the app.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StandInServer
{
	public static final String SESSION_COOKIE = "JSESSIONID";

	private final HttpServer http;
	private final File dataDir;
	final Map<String, String> users = new LinkedHashMap<String, String>();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();

	/** Settings of the stand-in that change what its version answer offers. */
	public volatile boolean supportsRegulatoryQueries = true;
	public volatile boolean supportsLightTest = true;

	private StandInServer(int port, File dataDir) throws IOException
	{
		this.dataDir = dataDir;
		for (String line : Files.readAllLines(new File(dataDir, "users.txt").toPath(), StandardCharsets.UTF_8))
		{
			String[] parts = line.trim().split(":", 2);
			if (parts.length == 2)
			{
				users.put(parts[0], parts[1]);
			}
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		DataService.register(this, http);
		HelpPages.register(this, http);
		RemoteViewService.register(this, http);
	}

	/** Starts the stand-in on 127.0.0.1; port 0 takes any free port. */
	public static StandInServer start(int port, File dataDir) throws IOException
	{
		StandInServer server = new StandInServer(port, dataDir);
		server.http.start();
		return server;
	}

	public static StandInServer start(int port) throws IOException
	{
		return start(port, new File("stubs/data"));
	}

	public int getPort()
	{
		return http.getAddress().getPort();
	}

	public File getDataDir()
	{
		return dataDir;
	}

	public void stop()
	{
		http.stop(0);
	}

	/**
	 * Checks HTTP basic credentials against the user list, or the session cookie that an earlier
	 * authenticated request was given. Answers 401 with a challenge and returns null when neither holds.
	 */
	public String authenticate(HttpExchange exchange) throws IOException
	{
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies != null)
		{
			for (String cookie : cookies.split(";"))
			{
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && sessions.contains(pair[1]))
				{
					return pair[1];
				}
			}
		}
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("Basic "))
		{
			String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
			String[] credentials = decoded.split(":", 2);
			if (credentials.length == 2 && credentials[1].equals(users.get(credentials[0])))
			{
				String session = UUID.randomUUID().toString();
				sessions.add(session);
				exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
				return session;
			}
		}
		exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"stand-in\"");
		send(exchange, 401, "text/plain", "Authentication required".getBytes(StandardCharsets.UTF_8));
		return null;
	}

	public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8480;
		StandInServer server = start(port);
		System.out.println("Stand-in imaging server on 127.0.0.1:" + server.getPort());
	}
}
