package com.jalnetia.resmd.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.jalnetia.resmd.model.Server;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
 * HttpCallable's authentication retry and failures, and a MultiHttpCallable batch run by an
 * HttpAsyncTask, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTasksTest {
	private HttpServer http;
	private HttpThreadPoolExecutor executor;

	@Before
	public void startServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Basic user:secret, else 401 with a challenge.
		http.createContext("/basic", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			if ("Basic dXNlcjpzZWNyZXQ=".equals(auth)) {
				send(exchange, 200, "hello");
			} else {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
				send(exchange, 401, "");
			}
		});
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
		if (executor != null) {
			executor.shutdownNow();
		}
		http.stop(0);
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private HttpCallable<String> get(final String path) {
		return new HttpCallable<String>() {
			@Override
			protected HttpUriRequest createRequest() {
				return new HttpGet("http://127.0.0.1:" + http.getAddress().getPort() + path);
			}

			@Override
			protected String processResponse(HttpResponse response) throws Exception {
				return EntityUtils.toString(response.getEntity());
			}
		};
	}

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
	public void unauthorizedAsksListenerAndRetriesAfterAuthenticate() throws Exception {
		final CountDownLatch asked = new CountDownLatch(1);
		Server server = new Server("test", "127.0.0.1", http.getAddress().getPort(), false, false);
		executor = new HttpThreadPoolExecutor(server, new AuthenticationListener() {
			@Override
			public void credentialsRequired(HttpThreadPoolExecutor executor, Server s) {
				asked.countDown();
			}
		});
		Future<String> future = executor.submit(get("/basic"));
		assertTrue(asked.await(10, TimeUnit.SECONDS));
		Thread.sleep(200);
		assertFalse("task waits for credentials", future.isDone());
		executor.authenticate("user", "secret");
		assertEquals("hello", future.get());
	}

	@Test
	public void authenticationAndStatusFailuresFailTheTaskAsThemselves() throws Exception {
		executor = new HttpThreadPoolExecutor();
		assertTrue(failureOf(executor.submit(get("/basic"))) instanceof SecurityException);
		Throwable redirect = failureOf(executor.submit(get("/form")));
		assertTrue(redirect instanceof SecurityException);
		assertTrue(redirect.getMessage().contains("Redirect"));
		Throwable status = failureOf(executor.submit(get("/broken")));
		assertTrue(status instanceof IOException);
		assertTrue(status.getMessage().contains("500"));
	}

	@Test
	public void batchDeliversGoodResultAndReportsFailureWithItsCause() throws Exception {
		executor = new HttpThreadPoolExecutor();
		final List<Object> seen = new ArrayList<Object>();
		final Throwable[] batchFailure = new Throwable[1];
		MultiHttpCallable batch = new MultiHttpCallable(new Handler(Looper.getMainLooper()));
		batch.add(get("/broken"), true, new TaskStatusHandler<String>() {
			@Override
			protected void onSuccess(String value) {
				seen.add("unexpected " + value);
			}

			@Override
			public void onFailure(Throwable ex) {
				seen.add(ex);
			}
		});
		batch.add(get("/ok"), false, new TaskStatusHandler<String>() {
			@Override
			protected void onSuccess(String value) {
				seen.add(value);
			}
		});
		new HttpAsyncTask<Boolean>(executor, batch) {
			@Override
			protected void onFailure(Throwable ex) {
				batchFailure[0] = ex;
			}
		}.execute();
		for (int i = 0; i < 500 && batchFailure[0] == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(2, seen.size());
		assertTrue(seen.get(0) instanceof IOException);
		assertEquals("fine", seen.get(1));
		List<Throwable> errors = ((MultipleExecutionException) batchFailure[0]).getErrors();
		assertEquals(1, errors.size());
		assertTrue(errors.get(0) instanceof ExecutionException);
		assertSame(seen.get(0), errors.get(0).getCause());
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
		task.cancel();
		assertEquals("onCancelled runs at once", 1, calls.size());
		executor.shutdown();
		executor.awaitTermination(10, com.jalnetia.util.concurrent.TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		task.cancel();
		assertEquals("[cancelled]", calls.toString());
	}
}
