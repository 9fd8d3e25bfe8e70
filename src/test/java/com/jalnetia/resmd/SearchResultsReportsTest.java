/*
 * Drives the search screen against the server that connect() sets up: it runs a patient-name
 * search over a date range, expands every resulting study, then checks the children each study
 * lists and the screens those children open. expandedResults builds the activity, runs the search,
 * expands the groups one at a time and stores the activity in the field that click and the
 * assertions read, so every test calls it first. A click goes through the adapter's own child
 * view. The started intents are then taken from the activity's shadow and replayed into the report
 * activities.
 */
package com.jalnetia.resmd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.displayadapter.QueryDisplayAdapter;
import com.jalnetia.resmd.model.Report;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.model.TextReport;
import com.jalnetia.resmd.model.URLReport;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Expanded studies in the search results: series with thumbnails, and the reports opened from
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchResultsReportsTest extends SearchScreenTestBase {

	/**
	 * Set by expandedResults, and click and the resultUids checks read it, so it stays null until
	 * that helper has run.
	 */
	private SearchActivity activity;

	/** Searches DOE's studies of the given months of 2024 and expands every study found. */
	private QueryDisplayAdapter expandedResults(int fromMonth, int toMonth) throws Exception {
		connect();
		activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		search(activity, R.id.search_patient_name, "DOE", new int[] { 2024, fromMonth, 1 }, new int[] { 2024, toMonth, 28 });
		ExpandableListView list = results(activity).getExpandableListView();
		// Each study is expanded and its progress dialog waited out before the next one, so the
		// series loads never overlap and every group's children are in place when the test reads
		// them.
		for (int group = 0; group < adapter(activity).getGroupCount(); group++) {
			list.expandGroup(group);
			waitForQueries();
		}
		return adapter(activity);
	}

	/**
	 * Builds the row view with no view to reuse, parented to the real list, and clicks it, so the
	 * adapter's own click handling for that series or report runs.
	 */
	private void click(QueryDisplayAdapter adapter, int group, int child) {
		adapter.getChildView(group, child, false, null, results(activity).getExpandableListView()).performClick();
	}

	@Test
	public void expandingAStudyListsItsSeriesWithThumbnailsAndItsReports() throws Exception {
		final QueryDisplayAdapter adapter = expandedResults(3, 3);
		// A March-only range finds one study, so group 0 here is 2.25.1001.
		assertEquals(Arrays.asList("2.25.1001"), resultUids(activity));

		// Structured report, text report and PDF first, then the image series and the key objects.
		assertEquals(7, adapter.getChildrenCount(0));
		// The seven children follow the order ServerConnectionTest checks for this study: two text
		// reports, the PDF, three image series and the key-object series.
		assertTrue(adapter.getChild(0, 0) instanceof Report && adapter.getChild(0, 1) instanceof TextReport);
		assertTrue(((Series) adapter.getChild(0, 2)).isEncapsulatedPdf());
		final Series firstSeries = (Series) adapter.getChild(0, 3);
		assertEquals("2.25.1001.1", firstSeries.getSeriesInstanceUID());

		// Scrolled to, the image series get their thumbnails while the list is idle; reports do not.
		results(activity).getExpandableListView().setSelectedChild(0, 3, true);
		// Selecting child 3 scrolls it into view; the thumbnail arrives asynchronously, so the
		// test polls for it.
		waitFor(() -> firstSeries.getThumbnailIcon() != null);
		assertNotNull(firstSeries.getThumbnailIcon());
		// Child 1 is a TextReport that can be cast to Series, and it still has no thumbnail after
		// the image series got one.
		assertNull(((Series) adapter.getChild(0, 1)).getThumbnailIcon());
	}

	@Test
	public void aSeriesOpensWithTheKeyImagesOfItsOwnStudy() throws Exception {
		// 2.25.1002's key object references nothing; 2.25.1001, loaded last, has key images.
		QueryDisplayAdapter adapter = expandedResults(3, 6);
		// The first MR series of group 0 is found by its modality, not by a fixed index.
		int mr = 0;
		while (!"MR".equals(((Series) adapter.getChild(0, mr)).getModality())) {
			mr++;
		}
		click(adapter, 0, mr);
		// Group 0 is 2.25.1002, the newer study, whose key object references nothing, so the
		// intent carries no key-image list.
		assertNull(shadowOf(activity).getNextStartedActivity().getStringArrayListExtra("KOReferenceInstanceList"));
		// Child 3 of 2.25.1001 is series 2.25.1001.1, which has no key object itself, yet the
		// intent still carries its study's key-image list.
		click(adapter, 1, 3);
		assertNotNull(shadowOf(activity).getNextStartedActivity().getStringArrayListExtra("KOReferenceInstanceList"));
	}

	@Test
	public void reportsOpenInTheirScreensAndAPdfThroughTheProvider() throws Exception {
		QueryDisplayAdapter adapter = expandedResults(3, 6);
		// Newer study first, so group 0 is 2.25.1002 and group 1 is 2.25.1001 in the clicks below.
		assertEquals(Arrays.asList("2.25.1002", "2.25.1001"), resultUids(activity));

		// Child 1 of 2.25.1001 is a TextReport; its intent is fed to a new TextReportActivity to
		// check the title and the body text.
		click(adapter, 1, 1);
		Intent text = shadowOf(activity).getNextStartedActivity();
		TextReportActivity textScreen = Robolectric.buildActivity(TextReportActivity.class, text).setup().get();
		assertEquals("DOE, JOHN", textScreen.getTitle().toString());
		assertEquals(((TextReport) adapter.getChild(1, 1)).getReportContent(),
				((TextView) textScreen.findViewById(R.id.text_report_content)).getText().toString());

		int urlReport = 0;
		// The URL report's position in 2.25.1002 is searched for rather than fixed.
		while (!(adapter.getChild(0, urlReport) instanceof URLReport)) {
			urlReport++;
		}
		click(adapter, 0, urlReport);
		Intent web = shadowOf(activity).getNextStartedActivity();
		WebViewReportActivity webScreen = Robolectric.buildActivity(WebViewReportActivity.class, web).setup().get();
		String url = ((URLReport) adapter.getChild(0, urlReport)).getReportURL().toExternalForm();
		assertEquals(url, shadowOf((WebView) webScreen.findViewById(R.id.webview_report)).getLastLoadedUrl());

		click(adapter, 1, 2);
		// The PDF is downloaded before the view intent starts, so the test polls for the intent.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		Uri uri = view.getData();
		// The URI is the provider's base URI plus the cached file name, which is the instance UID
		// 2.25.1001.92.1 followed by .pdf.
		assertEquals(Uri.withAppendedPath(SecureFileContentProvider.CONTENT_URI, "2.25.1001.92.1.pdf"), uri);
		assertEquals("application/pdf", application.getContentResolver().getType(uri));
		// The provider finds the downloaded file under that name (opening it needs java.io opened to
		// Robolectric's file descriptor shadow, so its name and size are asked for instead).
		Cursor served = application.getContentResolver().query(uri, null, null, null, null);
		assertTrue(served.moveToFirst());
		assertEquals("2.25.1001.92.1.pdf", served.getString(served.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
		byte[] pdf = Files.readAllBytes(new File("stubs/data/reports/ct-chest.pdf").toPath());
		// The provider reports the size of the server's source PDF, and the file in the app's
		// files directory holds the same bytes.
		assertEquals(pdf.length, served.getLong(served.getColumnIndex(OpenableColumns.SIZE)));
		served.close();
		assertArrayEquals(pdf, Files.readAllBytes(new File(application.getFilesDir(), "2.25.1001.92.1.pdf").toPath()));
	}
}
