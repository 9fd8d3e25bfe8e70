/*
 * Base for the server list tests: it holds the application and the activity controller, writes the
 * two preferences the list reads when it is created, stores servers in the app database, and
 * provides helpers that read the rows, fill and save the add/edit dialog and pick context-menu
 * actions. Tests call prefs and store before start. tearDown destroys the last started activity
 * and drops the configuration singleton, so a value set in one test does not carry into the next.
 */
package com.jalnetia.resmd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.model.SqlDataHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The server list screen under test: the preferences, stored servers and the helpers that drive the
 * list and its dialogs.
 */
public abstract class ServerListFixture extends StandInTestBase {

	/**
	 * Static so the static helpers can reach it; setUp assigns it again before each test.
	 */
	static Application app;
	ActivityController<ServerListActivity> controller;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// A static flag on the activity class, reset so that a timeout from an earlier test does
		// not skip the startup connect.
		ServerListActivity.hasTimedOut = false;
		// No connect at start and no demo list unless a test asks for them.
		prefs(true, false);
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		AppConfiguration.nullInstance();
	}

	static void prefs(boolean promptForServer, boolean showDemoServers) {
		// commit writes synchronously, so the next activity started reads the new values.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prompt_for_server", promptForServer)
				.putBoolean("show_demo_mode_servers", showDemoServers).commit();
	}

	static void store(Server... servers) throws Exception {
		// The helper is released in finally even if a create throws; servers are created in
		// argument order, and the tests use that order as row positions.
		SqlDataHelper helper = OpenHelperManager.getHelper(app, SqlDataHelper.class);
		try {
			for (Server server : servers) {
				helper.getServerDao().create(server);
			}
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	ServerListActivity start() {
		controller = Robolectric.buildActivity(ServerListActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		controller.setup();
		// Idling runs the work posted during creation, such as the dialog the list opens, before
		// the test looks.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	static List<Object> items(Activity activity) {
		ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < adapter.getCount(); i++) {
			items.add(adapter.getItem(i));
		}
		return items;
	}

	/** Fills the add/edit dialog, saves, and returns the message of the error dialog, if one came. */
	static String save(Dialog dialog, String displayName, String address) {
		// The latest alert dialog before saving is kept; if it is the same object afterwards, no
		// error dialog came.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.EditTextDisplayName)).setText(displayName);
		((EditText) dialog.findViewById(R.id.EditTextHostName)).setText(address);
		dialog.findViewById(R.id.SaveButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		if (error == before) {
			return null;
		}
		// Dismissed so the dialog does not stay open for the next save.
		error.dismiss();
		return shadowOf(error).getMessage().toString();
	}

	/** Opens the context menu of a list row by a long press and picks an action. */
	static void contextAction(Activity activity, int position, int action) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// getChildAt counts from the first visible row, so the list position is offset by it.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertTrue(list.showContextMenuForChild(row));
		assertTrue(activity.getWindow().performContextMenuIdentifierAction(action, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
