/*
 * Runs HttpCallables on an HttpThreadPoolExecutor against a JDK HttpServer on loopback, with one
 * path each for a redirect, a server error and success. One test checks that a redirect and an
 * error status fail the task as exceptions of their own kind. The other checks that a cancelled
 * HttpAsyncTask reports only onCancelled, once.
 */
package com.jalnetia.resmd.net;

import static com.jalnetia.resmd.StandInTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalnetia.util.concurrent.ExecutionException;
import com.jalnetia.util.concurrent.Future;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * HttpCallable's failures and a cancelled HttpAsyncTask, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTasksTest {
	/**
	 * Restarted for each test by startServer and stopped in stop, so tests share no server state.
	 */
	private HttpServer http;
	private HttpThreadPoolExecutor executor;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, read back in get; backlog 0 takes the system
		// default.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A 302 to a login page is what the callable is expected to treat as a sign-in prompt,
		// raising SecurityException.
		http.createContext("/form", exchange -> {
			exchange.getResponseHeaders().add("Location", "/app/login.jsp");
			send(exchange, 302, "");
		});
		http.createContext("/broken", exchange -> send(exchange, 500, "oops"));
		http.createContext("/ok", exchange -> send(exchange, 200, "fine"));
		http.start();
	}

	@After
	public void stop() {
		// Only set once a test has built it; shutdownNow stops any task still running before the
		// server goes away.
		if (executor != null) {
			executor.shutdownNow();
		}
		http.stop(0);
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// For HttpServer, -1 means no body and 0 would mean chunked, so an empty body must map to
		// -1.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private HttpCallable<String> get(final String path) {
		return new HttpCallable<String>() {
			@Override
			protected HttpUriRequest createRequest() {
				// Reads the port the server actually bound, since it was chosen at start.
				return new HttpGet("http://127.0.0.1:" + http.getAddress().getPort() + path);
			}

			@Override
			protected String processResponse(HttpResponse response) throws Exception {
				return EntityUtils.toString(response.getEntity());
			}
		};
	}

	/**
	 * Returns what the task failed with, unwrapped from ExecutionException. If get returns, fail
	 * throws, so the null return is never reached.
	 */
	private static Throwable failureOf(Future<String> future) throws InterruptedException {
		try {
			future.get();
		} catch (ExecutionException e) {
			return e.getCause();
		}
		fail("task should fail");
		return null;
	}

	@Test
	public void authenticationAndStatusFailuresFailTheTaskAsThemselves() throws Exception {
		executor = new HttpThreadPoolExecutor();
		// A 302 must surface as SecurityException whose message mentions the redirect, not as a
		// generic I/O error.
		Throwable redirect = failureOf(executor.submit(get("/form")));
		assertTrue(redirect instanceof SecurityException);
		assertTrue(redirect.getMessage().contains("Redirect"));
		// A 500 fails as IOException carrying the status code.
		Throwable status = failureOf(executor.submit(get("/broken")));
		assertTrue(status instanceof IOException);
		assertTrue(status.getMessage().contains("500"));
	}

	@Test
	public void cancelledTaskReportsOnlyCancelled() throws Exception {
		executor = new HttpThreadPoolExecutor();
		final List<String> calls = new ArrayList<String>();
		HttpAsyncTask<String> task = new HttpAsyncTask<String>(executor, get("/ok")) {
			@Override
			protected void onSuccess(String value) {
				calls.add("success");
			}

			@Override
			protected void onCancelled() {
				calls.add("cancelled");
			}
		};
		task.execute();
		// Cancelling right after execute runs onCancelled on the calling thread, before the
		// request can finish.
		task.cancel();
		assertEquals("onCancelled runs at once", 1, calls.size());
		executor.shutdown();
		// The executor is drained and the looper idled so a late onSuccess would have been posted
		// and run before the final check.
		waitFor(executor::isTerminated);
		shadowOf(Looper.getMainLooper()).idle();
		// A second cancel must not call onCancelled again, so the log stays at one entry.
		task.cancel();
		assertEquals("[cancelled]", calls.toString());
	}
}
