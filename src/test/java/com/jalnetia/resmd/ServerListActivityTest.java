/*
 * Drives the server list through its dialogs and menus: adding a server while the checks refuse
 * bad names and addresses, editing a server, changing and deleting the default, and the demo
 * server section loaded from a URL. Each test stores servers and preferences through the fixture
 * before start, because the list reads both when it is created. save returns the error dialog's
 * message, or null when the entry was accepted.
 */
package com.jalnetia.resmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.Server;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The server list: the add/edit dialog and its checks, the default server, demo servers and the
 * setting that hides them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowManagedDialogs.class)
public class ServerListActivityTest extends ServerListFixture {

	@Test
	public void addsAServerAndRefusesEmptyFieldsProtocolsAndInvalidAddresses() throws Exception {
		ServerListActivity activity = start();
		// An empty list opens the add dialog by itself; the first server is the default.
		Dialog add = ShadowDialog.getLatestDialog();
		assertTrue(add.isShowing());
		CheckBox isDefault = (CheckBox) add.findViewById(R.id.CheckBoxDefaultServer);
		// The first server has to be the default, so the box is checked and cannot be changed.
		assertTrue(isDefault.isChecked() && !isDefault.isEnabled());

		// A blank address, an address with a scheme and a space before the port each get their own
		// message, and the dialog stays open with nothing stored.
		assertEquals(activity.getString(R.string.server_field_empty), save(add, "Stand-in", " "));
		assertEquals(activity.getString(R.string.protocol_in_server_address), save(add, "Stand-in", "http://127.0.0.1"));
		assertEquals(activity.getString(R.string.invalid_address), save(add, "Stand-in", "127.0.0.1 8480"));
		assertTrue(add.isShowing());
		assertTrue(items(activity).isEmpty());

		// host:port is split into the host name and the port.
		assertEquals(null, save(add, "Stand-in", "127.0.0.1:" + standIn.getPort()));
		assertFalse(add.isShowing());
		List<Object> items = items(activity);
		assertEquals(1, items.size());
		Server server = (Server) items.get(0);
		assertEquals("Stand-in", server.getDisplayName());
		assertEquals("127.0.0.1", server.getHostName());
		assertEquals(standIn.getPort(), server.getPort());
		assertTrue(server.isDefaultServer());
	}

	@Test
	public void editsMakesAnotherTheDefaultAndDeletingTheDefaultPromotesTheFirst() throws Exception {
		store(new Server("A", "10.0.0.1", 80, false, true), new Server("B", "10.0.0.2", 8002, false, false),
				new Server("C", "10.0.0.3", 443, true, false));
		ServerListActivity activity = start();

		contextAction(activity, 1, ServerListActivity.CONTEXTMENU_EDITITEM);
		Dialog edit = ShadowDialog.getLatestDialog();
		assertEquals("10.0.0.2:8002", ((EditText) edit.findViewById(R.id.EditTextHostName)).getText().toString());
		// An address with no port gets 80 on save, so B's former port 8002 is not kept.
		assertEquals(null, save(edit, "B2", "10.0.0.22"));
		Server b = (Server) items(activity).get(1);
		assertEquals("B2", b.getDisplayName());
		assertEquals("10.0.0.22", b.getHostName());
		assertEquals(80, b.getPort());

		// Making C the default clears A's flag, so only one server stays the default.
		contextAction(activity, 2, ServerListActivity.CONTEXTMENU_SETDEFAULTITEM);
		List<Object> items = items(activity);
		assertFalse(((Server) items.get(0)).isDefaultServer());
		assertTrue(((Server) items.get(2)).isDefaultServer());

		// Deleting the default C makes the first remaining server, A, the default.
		contextAction(activity, 2, ServerListActivity.CONTEXTMENU_DELETEITEM);
		items = items(activity);
		assertEquals(2, items.size());
		assertTrue(((Server) items.get(0)).isDefaultServer());
		assertFalse(((Server) items.get(1)).isDefaultServer());
	}

	@Test
	public void demoServersAppearUnderTheirHeaderUntilTheSettingHidesThem() throws Exception {
		// The configured demo list is the stand-in's on its default port; point it at this one.
		Field url = AppConfiguration.class.getDeclaredField("demoModeURL");
		url.setAccessible(true);
		url.set(AppConfiguration.getInstance(app), "http://127.0.0.1:" + standIn.getPort() + "/calrinor/demo/servers");
		prefs(true, true);
		store(new Server("Own", "10.0.0.1", 80, false, true));
		final ServerListActivity activity = start();

		// The demo list loads asynchronously; three rows mean the own server, the header string
		// and the demo server.
		waitFor(() -> items(activity).size() == 3);
		List<Object> items = items(activity);
		// The header is a plain string placed among the Server rows.
		assertEquals(activity.getString(R.string.server_list_demo_servers), items.get(1));
		Server demo = (Server) items.get(2);
		assertTrue(demo.isDemoServer());
		assertEquals("Stand-in demo", demo.getDisplayName());
		assertEquals(standIn.getPort(), demo.getPort());
		assertEquals("radiologist", demo.getDemoUsername());

		// The settings screen turns the demo servers off; coming back refreshes the list.
		shadowOf(activity).clickMenuItem(R.id.menu_item_settings);
		Intent settingsIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
		// The thumbnail default is the configuration's.
		assertTrue(((CheckBoxPreference) settings.findPreference("show_thumbnails")).isChecked());
		((CheckBoxPreference) settings.findPreference("show_demo_mode_servers")).setChecked(false);
		settings.finish();
		// The settings result is delivered by hand, and even RESULT_CANCELED makes the list reread
		// the preference and drop the header and the demo row.
		shadowOf(activity).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, items(activity).size());
	}
}
