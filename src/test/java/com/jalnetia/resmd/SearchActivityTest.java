/*
 * Exercises SearchActivity through the helpers of SearchScreenTestBase. Most tests start it with
 * start, which connects, sets the activity up and waits for the first queries. URL launch tests
 * instead build it from an ACTION_VIEW intent whose query carries the criteria and credentials.
 * Results are compared as lists of study UIDs, where "+" joins studies shown as one exam. One test
 * changes a server setting and restores it in finally.
 */
package com.jalnetia.resmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.net.HttpThreadPoolExecutor;
import com.jalnetia.resmd.search.SearchInputFragment;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.DataSet;

/**
 * The search screen against the stand-in: criteria, sorting, unbounded searches, recent studies,
 * exams and URL launches.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest extends SearchScreenTestBase {

	private SearchActivity start() throws Exception {
		// Connects first, so the activity starts with a current connection.
		connect();
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// Waits for the startup queries so the tests start from a quiet screen.
		waitForQueries();
		return activity;
	}

	@Test
	public void searchByNameAndDateRangeListsTheMatchesAndAnotherSortReordersThem() throws Exception {
		SearchActivity activity = start();
		SearchInputFragment input = input(activity);
		// Patient name "doe" in 2024; each date is given as year, month and day.
		search(activity, R.id.search_patient_name, "doe", new int[] { 2024, 1, 1 }, new int[] { 2024, 12, 31 });

		// By patient name, each patient's studies newest first; the input dialog is closed.
		assertEquals(Arrays.asList("2.25.4001", "2.25.1002", "2.25.1001"), resultUids(activity));
		assertFalse(input.isVisible());

		// Sorting by date reorders the same three studies without a new search.
		activity.findViewById(R.id.search_sort_by_date).performClick();
		assertEquals(Arrays.asList("2.25.1002", "2.25.1001", "2.25.4001"), resultUids(activity));
	}

	@Test
	public void unboundedSearchWarnsAndIsRefusedWhereTheServerForbidsIt() throws Exception {
		final SearchActivity activity = start();
		// No field and no dates make an unbounded search, which asks before it runs.
		search(activity, 0, null, null, null);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.search_unbounded_warning), shadowOf(warning).getMessage().toString());
		assertTrue(resultUids(activity).isEmpty());
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !resultUids(activity).isEmpty());
		waitForQueries();
		// All 7 results once the warning is confirmed.
		assertEquals(7, resultUids(activity).size());

		DataSet data = DataSet.of(standIn);
		data.settings.setProperty("allowUnboundedSearch", "false");
		try {
			// Reconnects so the client reads the changed setting before the next search.
			connect();
			shadowOf(activity).clickMenuItem(R.id.menu_item_search);
			shadowOf(Looper.getMainLooper()).idle();
			search(activity, 0, null, null, null);
			AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(R.string.search_unbounded_not_permitted), shadowOf(refusal).getMessage().toString());
		} finally {
			// Restored in finally so later tests still find unbounded searches allowed.
			data.settings.setProperty("allowUnboundedSearch", "true");
		}
	}

	@Test
	public void recentStudiesWithNextDaysAppendsTheOlderStudies() throws Exception {
		// The first window reaches back to 10 June 2024; the next one covers all older studies.
		long days = ChronoUnit.DAYS.between(LocalDate.of(2024, 6, 10), LocalDate.now()) + 1;
		PreferenceManager.getDefaultSharedPreferences(application).edit().putBoolean("show_recent_studies", true)
				.putString("recent_study_days", Long.toString(days)).commit();
		final SearchActivity activity = start();
		waitFor(() -> adapter(activity) != null);
		assertEquals(Arrays.asList("2.25.1002", "2.25.3002"), resultUids(activity));
		assertEquals(activity.getString(R.string.search_recent_exams), activity.getTitle().toString());

		String next = String.format(activity.getString(R.string.search_load_next_n_days), days);
		ExpandableListView list = results(activity).getExpandableListView();
		// The last row of the results list is the next-days button.
		Button nextDays = (Button) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals(next, nextDays.getText().toString());
		// A next-days query cancelled through its progress dialog skips no days.
		nextDays.performClick();
		ShadowDialog.getLatestDialog().cancel();
		waitForQueries();
		// The second click loads the older studies, which are appended after the first two.
		nextDays.performClick();
		waitForQueries();
		assertEquals(Arrays.asList("2.25.1002", "2.25.3002", "2.25.2001+2.25.2002", "2.25.1001", "2.25.4001", "2.25.1003",
				"2.25.3001"), resultUids(activity));
	}

	@Test
	public void studiesOfOneAccessionShowAsOneExam() throws Exception {
		SearchActivity activity = start();
		search(activity, R.id.search_patient_id, "P1002", null, null);
		assertEquals(Arrays.asList("2.25.2001+2.25.2002"), resultUids(activity));
	}

	@Test
	public void urlLaunchListsThePatientsStudiesOrDeniesAccess() throws Exception {
		// a URL launch needs no connection made beforehand
		String base = "http://127.0.0.1:" + standIn.getPort() + "/calrinor/studylist?";
		final SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(base + "PatientID=P1003&username=doctor&password=doctor123"))).setup().get();
		waitFor(() -> !resultUids(activity).isEmpty());
		waitForQueries();
		assertEquals(Arrays.asList("2.25.3002", "2.25.3001"), resultUids(activity));
		// The first study is opened at once.
		assertTrue(adapter(activity).getChildrenCount(0) > 0);

		final SearchActivity denied = Robolectric.buildActivity(SearchActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse(base + "PatientID=&Title=x&username=doctor&password=doctor123"))).setup().get();
		waitFor(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog != null && dialog.isShowing()
					&& denied.getString(R.string.access_denied).equals(shadowOf(dialog).getTitle().toString());
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(denied.getString(R.string.access_denied), shadowOf(dialog).getTitle().toString());
		assertTrue(resultUids(denied).isEmpty());
	}

	@Test
	public void urlLaunchClosedWhileConnectingLoadsNothingMore() throws Exception {
		String url = "http://127.0.0.1:" + standIn.getPort() + "/calrinor/studylist?PatientID=P1003&username=doctor&password=doctor123";
		// The activity is destroyed right after create, while its connection is still being made.
		Robolectric.buildActivity(SearchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).create().destroy();
		HttpThreadPoolExecutor executor = ResMDApplication.getCurrentServerConnection().getExecutor();
		// Waits for the connection task to complete before counting tasks.
		waitFor(() -> executor.getCompletedTaskCount() >= 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The connection's outcome is dropped: no repository list load or study query follows it.
		assertEquals(1, executor.getTaskCount());
	}

	@Test
	public void viewUrlsOfTheThreeKindsOpenTheSearchScreen() {
		// Three kinds of URL, plus one with a longer path and a trailing slash.
		for (String path : new String[] { "/calrinor/studylist", "/calrinor/serieslist", "/calrinor/imageviewer", "/a/b/imageviewer/" }) {
			Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8480" + path + "?StudyInstanceUID=2.25.1001"))
					.addCategory(Intent.CATEGORY_BROWSABLE);
			assertEquals(path, SearchActivity.class.getName(), application.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		}
		// An https URL with another path resolves to no activity.
		assertNull(application.getPackageManager().resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://host/calrinor/other")), 0));
	}
}
