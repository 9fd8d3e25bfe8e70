/*
 * Tests the server list's connect paths against real sockets: the login screen it opens, the
 * connect to the default server when the list starts, and the alert it starts when a connection
 * fails. next waits for the list's next for-result start. logIn builds that LoginActivity, answers
 * its dialog and hands its result back to the list by hand through the shadow. The fixture's store
 * and prefs run before start, because the list reads the servers and preferences when it is
 * created.
 */
package com.jalnetia.resmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.Repository;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.model.ServerPreferencesFactory;
import com.jalnetia.widget.AlertActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Connecting from the server list: login, auto-connect at start, and the connection-failure alert.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class ServerConnectTest extends ServerListFixture {

	/** Waits for the next screen the server list starts for a result. */
	static IntentForResult next(final Activity activity) throws Exception {
		// Polls with peek so nothing is taken until a start appears; the get then removes it from
		// the shadow's queue, so each call returns a screen only once.
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** Answers the login screen the server list opened with the given password. */
	static void logIn(Activity serverList, IntentForResult login, String password) {
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login.intent).setup().get();
		// The login form is an alert dialog titled with the stored server's display name.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Stand-in", shadowOf(dialog).getTitle().toString());
		// The configured user is filled in.
		assertEquals("doctor", ((EditText) dialog.findViewById(R.id.usernameField)).getText().toString());
		((EditText) dialog.findViewById(R.id.passwordField)).setText(password);
		// OK finishes the login screen with a result, which is passed to the server list as the
		// system would; after a wrong password the list opens another login screen, which the next
		// call to next picks up.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(loginActivity.isFinishing());
		shadowOf(serverList).receiveResult(login.intent, shadowOf(loginActivity).getResultCode(),
				shadowOf(loginActivity).getResultIntent());
	}

	@Test
	public void loginAsksAgainAfterAWrongPasswordAndTheRightOneReachesTheSearchScreen() throws Exception {
		// Display name, host, port, then the secure flag and the default flag, as the https alert
		// and the startup connect below show.
		Server server = new Server("Stand-in", "127.0.0.1", standIn.getPort(), false, true);
		store(server);
		// With prompt_for_server off, start connects to the default server instead of waiting for
		// a pick.
		prefs(false, false);
		// The default server is connected at start.
		ServerListActivity activity = start();

		logIn(activity, next(activity), "wrong");
		logIn(activity, next(activity), "doctor123");

		Intent search = next(activity).intent;
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertNotNull(ResMDApplication.getCurrentServerConnection());
		List<String> repositories = new ArrayList<String>();
		for (Repository repository : ServerPreferencesFactory.get(app, server).getRepositoryList().getRepositories()) {
			repositories.add(repository.getName());
		}
		// After login the server's repositories are stored in its preferences in the order the
		// server sent them.
		assertEquals("[Main, Archive]", repositories.toString());
	}

	@Test
	public void startConnectsToTheDefaultServerUnlessPromptedOrAfterAnInactivityTimeout() throws Exception {
		store(new Server("Stand-in", "127.0.0.1", standIn.getPort(), false, true));
		start();
		// The fixture leaves prompt_for_server on, so this start shows no dialog and opens no
		// connection.
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(ResMDApplication.getCurrentServerConnection());

		prefs(false, false);
		// The running list hears the timeout; the next start does not connect, the one after does.
		app.sendBroadcast(new Intent(ResMDApplication.ACTION_INACTIVITY_TIMEOUT).setPackage(app.getPackageName()));
		// Idling delivers the broadcast to the running list, which records the timeout before it
		// is destroyed.
		shadowOf(Looper.getMainLooper()).idle();
		// Each list is destroyed before the next start, because start replaces the controller the
		// fixture tears down.
		controller.pause().stop().destroy();
		start();
		assertNull(ResMDApplication.getCurrentServerConnection());
		controller.pause().stop().destroy();
		// The start right after the timeout skipped the automatic connect; this one connects and
		// shows its progress dialog.
		start();
		assertNotNull(ResMDApplication.getCurrentServerConnection());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Connects to the row's server and returns the alert it opens. */
	Intent connectAndFail(Activity activity, int position) throws Exception {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Clicks the row at that position, using the position as its id too; getChildAt counts
		// from the top visible row.
		list.performItemClick(list.getChildAt(position), position, position);
		IntentForResult alert = next(activity);
		assertEquals(AlertActivity.class.getName(), alert.intent.getComponent().getClassName());
		assertEquals(ServerListActivity.REQUEST_CODE_CONNECTION_FAILED, alert.requestCode);
		assertEquals(activity.getString(R.string.network_error_unable_to_connect_title), alert.intent.getStringExtra("alert_title"));
		return alert.intent;
	}

	@Test
	public void aFailedConnectShowsTheAlertThatFitsTheCause() throws Exception {
		int closedPort;
		// Binding port 0 and closing it at once gives a port with nothing listening, so the
		// connect is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// Nothing listens on the first; the second answers a secure client in plain text.
		final ServerSocket plain = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Each connection gets one read and a plain HTTP 400 reply, which a TLS client cannot use
		// as a handshake; once the socket is closed, accept throws, the error is dropped and the
		// loop ends.
		new Thread(() -> {
			while (!plain.isClosed()) {
				try (Socket socket = plain.accept()) {
					socket.getInputStream().read(new byte[4096]);
					socket.getOutputStream().write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes("US-ASCII"));
				} catch (IOException e) {
				}
			}
		}).start();
		store(new Server("Closed", "127.0.0.1", closedPort, false, true),
				new Server("Secure", "127.0.0.1", plain.getLocalPort(), true, false));
		ServerListActivity activity = start();

		Intent refused = connectAndFail(activity, 0);
		// The address uses http for the plain server and https for the secure one; for the secure
		// one the HTTPS and certificate hints follow in that order.
		assertEquals("Unable to connect to Closed at http://127.0.0.1:" + closedPort + ".", refused.getStringExtra("alert_message"));
		assertNull(ResMDApplication.getCurrentServerConnection());

		Intent ssl = connectAndFail(activity, 1);
		assertEquals("Unable to connect to Secure at https://127.0.0.1:" + plain.getLocalPort() + "."
				+ activity.getString(R.string.network_error_https_warning)
				+ activity.getString(R.string.network_error_invalid_certificate), ssl.getStringExtra("alert_message"));

		// The alert shows the message and closes with its button.
		AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, ssl).setup().get();
		assertEquals(ssl.getStringExtra("alert_title"), alert.getTitle());
		assertEquals(ssl.getStringExtra("alert_message"),
				((TextView) alert.findViewById(com.jalnetia.shared.R.id.AlertMessageTxt)).getText().toString());
		TextView button = (TextView) alert.findViewById(com.jalnetia.shared.R.id.AlertAcceptanceBtn);
		assertEquals("OK", button.getText().toString());
		// Closing the listener here ends the helper thread's loop before the alert closes.
		plain.close();
		button.performClick();
		assertTrue(alert.isFinishing());
		// Closing the alert leaves both stored servers in the list.
		assertEquals(2, items(activity).size());
	}
}
