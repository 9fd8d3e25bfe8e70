/*
 * Drives HelpActivity's options menu under Robolectric. Each test checks which page the
 * ViewFlipper shows and where the instructions for use, About page, light test pages and user
 * guide come from: from the server when it answers regulatory queries, or else from bundled
 * resources chosen by a question about the user's location. Helpers click a menu item and then run
 * the main Looper, read the shown page and texts, and find dialogs by fragment tag. Some tests
 * connect first through connectAndOpen; others open the activity with no connection at all.
 */
package com.jalnetia.resmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.jalnetia.resmd.base.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest extends StandInTestBase
{
	private HelpActivity activity;

	/** Connects to the stand-in as it is set, logged in, then opens the help screen. */
	private void connectAndOpen() throws Exception
	{
		assertTrue(connect());
		activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
	}

	/**
	 * Running the main Looper after the click lets posted work and dialog fragments settle before
	 * any assertion.
	 */
	private void click(int itemId)
	{
		shadowOf(activity).clickMenuItem(itemId);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the id of the flipper's current child, which tests compare with page view ids.
	 */
	private int shownPage()
	{
		return ((ViewFlipper) activity.findViewById(R.id.help_view_flipper)).getCurrentView().getId();
	}

	private String ifuText()
	{
		return ((TextView) activity.findViewById(R.id.textView2)).getText().toString();
	}

	private String aboutUrl()
	{
		return shadowOf((WebView) activity.findViewById(R.id.help_about_layout)).getLastLoadedUrl();
	}

	/**
	 * Builds a fresh menu and runs onCreateOptionsMenu, so the visibility reflects the state at
	 * call time and not the menu built at setup.
	 */
	private boolean lightTestItemVisible()
	{
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		return menu.findItem(R.id.item_lighttest).isVisible();
	}

	/**
	 * Returns null when no fragment has that tag, which tests use to prove a dialog never appeared
	 * or was dismissed.
	 */
	private DialogFragment dialog(String tag)
	{
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Positive leads to the USA texts and negative to the general ones in the tests below.
	 */
	private void answerLocation(int button)
	{
		((AlertDialog) dialog("askUserIfAmericanDialog").getDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Installs a PDF viewer, asks for the user guide and returns the PDF handed to the viewer. */
	private String openedUserGuide() throws Exception
	{
		// Registers an activity for viewing a PDF, so that the activity finds a viewer for the
		// guide.
		Intent query = new Intent(Intent.ACTION_VIEW)
				.setDataAndType(Uri.fromParts("http", "localhost/dummy.pdf", null), "application/pdf");
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new ActivityInfo();
		viewer.activityInfo.packageName = "pdf.viewer";
		viewer.activityInfo.name = "pdf.viewer.View";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(query, viewer);
		// Clears earlier starts, so that the next recorded start is the guide's.
		shadowOf(activity).clearNextStartedActivities();
		click(R.id.item_userguide);
		// The guide is not handed over within the click, so the test waits until a start is
		// recorded.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/pdf", intent.getType());
		// ISO-8859-1 maps each byte to one char, so the PDF header and its text can be searched as
		// a string.
		return new String(Files.readAllBytes(new File(intent.getData().getPath()).toPath()), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void serverWithRegulatoryQueriesHostsIfuAboutAndLightTest() throws Exception
	{
		connectAndOpen();
		String base = "http://127.0.0.1:" + standIn.getPort() + "/calrinor/imageviewer/";

		click(R.id.item_instructions);
		assertEquals(R.id.help_instructions_image, shownPage());
		assertNotNull(((ImageView) activity.findViewById(R.id.help_instructions_image)).getDrawable());

		click(R.id.item_ifu);
		assertEquals(R.id.help_ifu_layout, shownPage());
		// The text loads later and carries the server's release, and a server that answers
		// regulatory queries means no location question.
		waitFor(() -> ifuText().startsWith("Instructions for use, release " + connection.getServer().getReleaseVersion()));
		assertNull(dialog("askUserIfAmericanDialog"));

		click(R.id.item_about);
		assertEquals(R.id.help_about_layout, shownPage());
		assertEquals(base + "productinfo/android", aboutUrl());

		// The light test: its pages come from the server at the pager's size.
		assertTrue(lightTestItemVisible());
		click(R.id.item_lighttest);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.help_lighttest_pager);
		assertEquals(R.id.help_lighttest_pager, shownPage());
		WebView page = (WebView) ((ViewGroup) pager.getChildAt(0)).getChildAt(0);
		String url = shadowOf(page).getLastLoadedUrl();
		// The URL carries the pager's width; the height is not checked exactly.
		assertTrue(url, url.startsWith(base + "lighttest/all?type=instructions&width=" + pager.getWidth() + "&height="));
		// Fetching the URL checks that the server really serves the page.
		assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
	}

	@Test
	public void userGuideGoesToAPdfViewerOrAsksForOne() throws Exception
	{
		connectAndOpen();
		click(R.id.item_userguide);
		// No PDF viewer is installed yet, so the activity asks for one.
		assertNotNull(dialog("showNeedPDFViewerDialog"));

		// The server's guide for its release.
		String pdf = openedUserGuide();
		assertTrue(pdf.startsWith("%PDF") && pdf.contains("User Guide, release " + connection.getServer().getReleaseVersion()));
	}

	@Test
	public void withoutRegulatoryQueriesTheLocationIsAskedOnceAndTheBundledTextsShown() throws Exception
	{
		// Both server features are turned off, so the help screen falls back to bundled texts and
		// hides the light test item.
		standIn.supportsRegulatoryQueries = false;
		standIn.supportsLightTest = false;
		connectAndOpen();
		assertFalse(lightTestItemVisible());

		click(R.id.item_ifu);
		// The text stays empty until the location question is answered.
		assertEquals("", ifuText());
		answerLocation(AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.ifu_usa), ifuText());

		// Remembered: the About page follows without a question.
		click(R.id.item_about);
		assertNull(dialog("askUserIfAmericanDialog"));
		// The USA answer also picks the bundled About page and user guide.
		assertEquals("file:///android_res/raw/about_usa.html", aboutUrl());
		assertTrue(openedUserGuide().contains("(User Guide (USA))"));
	}

	@Test
	public void withoutAPdfViewerOrAStoreTheUserGuideSaysSoUntilAnswered() throws Exception
	{
		activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// With checkActivities on, starting an activity that nothing resolves fails instead of
		// being recorded, so the store cannot open.
		shadowOf(activity.getApplication()).checkActivities(true);
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// The count before the click lets waitFor detect when the guide task ends.
		long done = tasks.getCompletedTaskCount();
		click(R.id.item_userguide);
		answerLocation(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(dialog("showNeedPDFViewerDialog").getDialog().isShowing());

		// The guide task ends without a viewer and asks again; each dialog is answered once.
		waitFor(() -> tasks.getCompletedTaskCount() > done);
		// The asked-for viewer dialog is still open; its positive button tries the store, which
		// fails and shows the no-market dialog.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) dialog("showNeedPDFViewerDialog").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog("showNoMarketDialog").getDialog().isShowing());
		((AlertDialog) dialog("showNoMarketDialog").getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the negative answer, neither dialog fragment remains.
		assertNull(dialog("showNeedPDFViewerDialog"));
		assertNull(dialog("showNoMarketDialog"));
	}

	@Test
	public void helpOpensBeforeAnyConnectionAndClosesOnTimeout()
	{
		// Opens with no connection, so the light test is hidden and a negative answer gives the
		// general instructions.
		activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertFalse(lightTestItemVisible());
		click(R.id.item_ifu);
		answerLocation(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(activity.getString(R.string.ifu), ifuText());

		// The broadcast is limited to the app's own package; once the Looper has run, the activity
		// is finishing.
		activity.sendBroadcast(new Intent(ResMDApplication.ACTION_INACTIVITY_TIMEOUT).setPackage(activity.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
