/*
 * Calls ServerConnection directly against the server at standIn's port, with no screen: connecting
 * and login, a refused login, loading a study's series with its reports and key objects, and
 * caching a PDF report. Before each test, setUp puts a new connection into the inherited
 * connection field and makes it the application's current one. Returned tasks go through run,
 * which gives their result or throws an ExecutionException that wraps the errors. The query tests
 * call the base class's logIn first.
 */
package com.jalnetia.resmd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.jalnetia.resmd.model.Instance;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.model.Study;
import com.jalnetia.resmd.model.TextReport;
import com.jalnetia.resmd.model.VersionCompatibility.CompatibilityResult;
import com.jalnetia.resmd.net.AuthenticationListener;
import com.jalnetia.resmd.net.HttpThreadPoolExecutor;
import com.jalnetia.resmd.net.MultipleExecutionException;
import com.jalnetia.resmd.query.SeriesListLoadingTask;
import com.jalnetia.util.concurrent.ExecutionException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ServerConnectionTest extends StandInTestBase
{
	private Server server;

	@Before
	public void setUp()
	{
		// A plain-http, non-default server at standIn's port.
		server = new Server("stand-in", "127.0.0.1", standIn.getPort(), false, false);
		connection = new ServerConnection(application);
		// Made current so that code reaching the connection through ResMDApplication gets this
		// one.
		ResMDApplication.setCurrentServerConnection(connection);
	}

	/**
	 * Only the UID, repository and patient name are set; the name comes back on the loaded reports
	 * below.
	 */
	private Study study(String uid)
	{
		Study study = new Study();
		study.setStudyInstanceUID(uid);
		study.setRepositoryName("Main");
		study.setPatientName("DOE^JOHN");
		return study;
	}

	@Test
	public void connectAsksForCredentialsAndReadsTheServer() throws Exception
	{
		final AtomicInteger asked = new AtomicInteger();
		// The listener runs each time credentials are needed; the counter gives a wrong password
		// on the first call and the right one after, so a count of 2 means one refusal and one
		// retry.
		connection.setExecutor(new HttpThreadPoolExecutor(server, new AuthenticationListener()
		{
			@Override
			public void credentialsRequired(HttpThreadPoolExecutor executor, Server server)
			{
				// A wrong password first: the server refuses it and the credentials are asked again.
				executor.authenticate("doctor", asked.incrementAndGet() == 1 ? "wrong" : "doctor123");
			}
		}));

		assertTrue(run(connection.connectToServer(server)));
		assertEquals(2, asked.get());
		// All three values come from the server during connect: the protocol, a session timeout of
		// 15 minutes in milliseconds, and the collaboration flag.
		assertEquals("2.2", server.getProtocol());
		assertEquals(15 * 60000L, server.getSessionTimeoutMilliseconds());
		assertTrue(server.getCollaborationAllowed());
		assertEquals(CompatibilityResult.COMPATIBLE, connection.getVersionCompatibility().checkClientServerCompatibility(server));
		// Login keeps the session cookie in the connection's store, and disconnect empties that
		// store.
		assertEquals(StandInServer.SESSION_COOKIE, connection.getCookieStore().getCookies().get(0).getName());

		connection.disconnect();
		assertTrue(connection.getCookieStore().getCookies().isEmpty());
	}

	@Test
	public void connectWithWrongCredentialsAndNoListenerFails() throws Exception
	{
		// With no listener, a refused login cannot be retried, so connect has to throw.
		connection.setExecutor(new HttpThreadPoolExecutor(server, null));
		connection.getExecutor().authenticate("doctor", "wrong");
		try
		{
			run(connection.connectToServer(server));
			fail();
		}
		catch (ExecutionException e)
		{
			// Errors come wrapped in a MultipleExecutionException; the cause of the first error in
			// it is the SecurityException of the refusal.
			MultipleExecutionException errors = (MultipleExecutionException) e.getCause();
			assertTrue(errors.getErrors().get(0).getCause() instanceof SecurityException);
		}
		// The version answer needs no login; the configuration was refused.
		assertEquals("2.2", server.getProtocol());
		// The configuration answer was refused, so the timeout stays at 600000 ms, ten minutes,
		// where a login yields fifteen.
		assertEquals(600000L, server.getSessionTimeoutMilliseconds());
	}

	@Test
	public void seriesListLoadingTaskJoinsSeriesKeyObjectsAndReports() throws Exception
	{
		logIn();
		final List<Object> done = new ArrayList<Object>();
		SeriesListLoadingTask task = new SeriesListLoadingTask();
		task.setConnection(connection);
		task.setLoadTextReports(true);
		// All three report kinds are switched on, so the reports join the list ahead of the
		// series.
		task.setLoadEncapsulatedPdfReports(true);
		task.setLoadStructuredReports(true);
		task.setOnProcessingResultCompleteCallback(new ResmdCallBack<SeriesListLoadingTask>()
		{
			public void execute(SeriesListLoadingTask param)
			{
			}
		});
		// The per-result hook does nothing; completion is seen through this callback, which stores
		// its argument in done.
		task.setOnPostExecuteCallback(new ResmdCallBack<Object>()
		{
			public void execute(Object param)
			{
				done.add(param);
			}
		});
		task.execute(study("2.25.1001"));
		// The task finishes asynchronously, so the lists below are read only once done is filled.
		waitFor(() -> !done.isEmpty());

		// Structured report, text report, PDF, then the image series and the key-object series;
		// the SR and PDF series themselves are left out.
		List<String> uids = new ArrayList<String>();
		for (Series series : task.getSeriesList())
		{
			uids.add(series.getSeriesInstanceUID());
		}
		// The text reports .91 and .90 come first, then the PDF instance .92, the image series .1
		// to .3 and the key-object series .80.
		assertEquals("[2.25.1001.91, 2.25.1001.90, 2.25.1001.92, 2.25.1001.1, 2.25.1001.2, 2.25.1001.3, 2.25.1001.80]",
				uids.toString());
		List<Series> list = task.getSeriesList();
		assertTrue(((TextReport) list.get(0)).getReportContent().contains("4.5 mm"));
		assertEquals("DOE^JOHN", list.get(0).getPatientName());
		assertTrue(((TextReport) list.get(1)).getReportContent().startsWith("CT CHEST WITHOUT CONTRAST\n"));
		assertTrue(list.get(2) instanceof Instance && list.get(2).isEncapsulatedPdf());
		assertEquals(2, list.get(4).getResmdVolumeArrayList().size());
		// Only .2 and .3 hold instances the key object references, which matches the referenced
		// set asserted below.
		assertFalse(list.get(3).HasKOInstance());
		assertTrue(list.get(4).HasKOInstance() && list.get(5).HasKOInstance());
		// The key-object series gives its instance count of three as a string.
		assertEquals("3", list.get(6).getNumberOfSeriesRelatedInstances());
		assertEquals(new HashSet<String>(java.util.Arrays.asList("2.25.1001.2.12", "2.25.1001.2.20", "2.25.1001.3.15")),
				task.getKOReferencedInstances());
	}

	@Test
	public void cacheReportStoresThePdfAndDeleteCachedReportRemovesIt() throws Exception
	{
		logIn();
		Instance pdf = run(connection.loadEncapsulatedPdfInstances(study("2.25.1001"))).get(0);

		// cacheReport writes the PDF into the files directory under the instance UID plus .pdf and
		// returns a URI; deleteCachedReport takes that URI and deletes the file.
		Uri uri = run(connection.cacheReport(application, pdf));
		File file = new File(application.getFilesDir(), "2.25.1001.92.1.pdf");
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/reports/ct-chest.pdf").toPath()), Files.readAllBytes(file.toPath()));

		connection.deleteCachedReport(uri);
		assertFalse(file.exists());
	}
}
