/*
 * Drives ResMDActivity through Robolectric against the server at standIn's port. setUp logs in and
 * loads the series of study 2.25.1001. open builds the launch intent from one of those series and
 * waits until the first layout cell's framework state names the expected volume. The checks read
 * that state through value and metadata, and reach the drawer's adapters through its ViewPager.
 * Tests that need other studies set studies and replace seriesList before open, because both go
 * into the intent.
 */
package com.jalnetia.resmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.jalnetia.resmd.base.R;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.jalnetia.resmd.displayadapter.SeriesListDisplayAdapter;
import com.jalnetia.resmd.displayadapter.VolumeListDisplayAdapter;
import com.jalnetia.resmd.model.EnhancedStudy;
import com.jalnetia.resmd.model.EnhancedStudyHeader;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.model.Study;
import com.jalnetia.resmd.util.LayoutUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import calrinor.client.Framework;

/**
 * The image viewer against the stand-in: loading, the drawer, layouts, metadata levels and a lost
 * connection.
 */
@RunWith(RobolectricTestRunner.class)
public class ResMDActivityTest extends StandInTestBase {
	/**
	 * The series list put into the intent; open looks up the started series here, so it must hold
	 * the UID given.
	 */
	private ArrayList<Series> seriesList;
	/** The search results the viewer is started with; none when null. */
	private ArrayList<Study> studies;
	/**
	 * Set by open; it stays null in a test that never opens the viewer, and tearDown checks for
	 * that.
	 */
	private ActivityController<ResMDActivity> controller;
	private ResMDActivity activity;
	private ResMDLayoutView layout;

	@Before
	public void setUp() throws Exception {
		logIn();
		Study study = new Study();
		study.setStudyInstanceUID("2.25.1001");
		study.setRepositoryName("Main");
		seriesList = new ArrayList<Series>(run(connection.loadSeriesList(study)));
	}

	@After
	public void tearDown() {
		if (controller != null) {
			// Runs the lifecycle down to destroy in order for a viewer that was started.
			controller.pause().stop().destroy();
		}
	}

	/** Starts the viewer the way the search screen does and waits for the series' volume. */
	private void open(String seriesUid, String volume) throws Exception {
		Series series = null;
		// Keeps the last series with the UID. It stays null for an unknown UID, and the next line
		// then throws a NullPointerException.
		for (Series s : seriesList) {
			series = seriesUid.equals(s.getSeriesInstanceUID()) ? s : series;
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResMDActivity.class);
		intent.putExtra("StudyInstanceUID", series.getStudyInstanceUID());
		intent.putExtra("SeriesInstanceUID", seriesUid);
		intent.putExtra("UniqueHashForStudy", series.getIdentifierKey());
		intent.putExtra("RepositoryName", series.getRepositoryName());
		intent.putExtra("PatientName", series.getPatientName());
		intent.putParcelableArrayListExtra("SeriesList", seriesList);
		intent.putParcelableArrayListExtra("StudyList", studies);
		intent.putExtra("ServerHost", "127.0.0.1");
		intent.putExtra("ServerPort", standIn.getPort());
		intent.putExtra("Scheme", "http");
		intent.putExtra("Username", "doctor");
		intent.putExtra("Password", "doctor123");
		// setup runs create, start and resume, so the layout view can be looked up straight after.
		controller = Robolectric.buildActivity(ResMDActivity.class, intent).setup();
		activity = controller.get();
		layout = (ResMDLayoutView) activity.findViewById(R.id.resmd_layout_view);
		// Cell 0 is checked because a newly started viewer shows the series in its first cell.
		waitForVolume(0, volume);
	}

	private Framework framework() {
		// The framework of the view the layout has selected; value and metadata both read from it.
		return layout.getSelectedView().getFramework();
	}

	private String value(String path) {
		// Reads one path of the framework's state tree, e.g. "/ViewList/GUID-<view
		// id>/SelectedVolume".
		return framework().getState().getValue(path);
	}

	private void waitForVolume(final int cell, final String volume) throws Exception {
		// The cell's view id is null until the layout has built that cell, so it is checked before
		// the path is built from it.
		waitFor(() -> layout.getViewIdByIndex(cell) != null && volume.equals(value("/ViewList/GUID-" + layout.getViewIdByIndex(cell) + "/SelectedVolume")));
	}

	private DrawerPagerAdapter drawer() {
		return (DrawerPagerAdapter) ((ViewPager) activity.findViewById(R.id.drawer_viewpager)).getAdapter();
	}

	/** Starts the viewer on T1 of 2.25.1002 with the patient's studies as search results. */
	private void openT1WithThePatientsStudies() throws Exception {
		// All studies of patient P1001 become the search results; the loop then swaps in the
		// series of 2.25.1002, which open needs in order to find T1.
		studies = new ArrayList<Study>(run(connection.loadStudyList(Collections.singletonMap("PatientID", "P1001"))));
		for (Study study : studies) {
			seriesList = "2.25.1002".equals(study.getStudyInstanceUID()) ? new ArrayList<Series>(run(connection.loadSeriesList(study))) : seriesList;
		}
		open("2.25.1002.1", "T1");
	}

	/** The row of the series on the drawer's series page. */
	private View seriesRow(String seriesUid) {
		int row = 0;
		// There is no bound on the search, so the UID must be on the series page.
		while (!seriesUid.equals(((Series) drawer().getSeriesListDisplayAdapter().getItem(row)).getSeriesInstanceUID())) {
			row++;
		}
		// Builds a new row view for that position so its buttons can be clicked; it is not the row
		// on screen.
		return drawer().getSeriesListDisplayAdapter().getView(row, null, layout);
	}

	/** The row of the study on the drawer's studies page. */
	private int studyRow(String studyUid) {
		// Header rows are skipped by type before the cast to EnhancedStudy; the search only ends
		// when the study is found.
		for (int row = 0;; row++) {
			Object item = drawer().getStudyListDisplayAdapter().getItem(row);
			if (!(item instanceof EnhancedStudyHeader) && studyUid.equals(((EnhancedStudy) item).getStudy().getStudyInstanceUID())) {
				return row;
			}
		}
	}

	private boolean isLoaded(String studyUid) {
		return ((EnhancedStudy) drawer().getStudyListDisplayAdapter().getItem(studyRow(studyUid))).isLoaded();
	}

	@Test
	public void opensTheSeriesInTheTopLeftViewAndListsItsStudyInTheDrawer() throws Exception {
		open("2.25.1001.3", "Coronal");
		// Waits until the selected view reports an encoding type before comparing cell ids.
		waitFor(() -> layout.getSelectedView().getEncodingType() != null);
		assertEquals(layout.getTopLeftViewId(), layout.getViewIdByIndex(0));

		// A header, then the three image series, the key-object series and the two report series.
		assertEquals(7, drawer().getSeriesListDisplayAdapter().getCount());
		// Without search results the studies page holds the loaded study under its header.
		assertTrue(((EnhancedStudy) drawer().getStudyListDisplayAdapter().getItem(1)).isLoaded());
	}

	@Test
	public void aVolumeChosenInTheDrawerIsSelectedInTheView() throws Exception {
		// Two volumes: the first is shown and the drawer opens on the volumes.
		open("2.25.1001.2", "Axial");
		final ViewPager pager = (ViewPager) activity.findViewById(R.id.drawer_viewpager);
		// Page 2 of the drawer pager is the volume page; its adapter stays null until the volumes
		// are listed.
		waitFor(() -> pager.getCurrentItem() == 2 && drawer().getVolumeListDisplayAdapter() != null);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.viewer_drawer).getVisibility());

		// "Axial thin" has more slices than the server shows at once: the first slice is asked.
		drawer().getVolumeListDisplayAdapter().getView(1, null, pager).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForVolume(0, "Axial thin");
		assertEquals(View.GONE, activity.findViewById(R.id.viewer_drawer).getVisibility());
		// Read from the entry of the /Metadata tree whose Key is "#SLICENUMBER".
		assertEquals("33/80", metadata("#SLICENUMBER").getChildText("Value"));

		// With the volume slice scrolling setting on, a volume key steps the slice.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("preference_volume_slice_scroll", true).commit();
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// Waits for any change first, then asserts exactly one step, from "33/80" to "34/80".
		waitFor(() -> !"33/80".equals(metadata("#SLICENUMBER").getChildText("Value")));
		assertEquals("34/80", metadata("#SLICENUMBER").getChildText("Value"));
	}

	@Test
	public void aVolumeRowReboundInASingleLayoutHidesItsSplitButtons() throws Exception {
		open("2.25.1001.2", "Axial");
		waitFor(() -> drawer().getVolumeListDisplayAdapter() != null);
		VolumeListDisplayAdapter volumes = drawer().getVolumeListDisplayAdapter();
		// The split mode is checked through LayoutUtil on the framework, since the menu click only
		// starts the change.
		shadowOf(activity).clickMenuItem(R.id.menu_item_layout_2x1);
		waitFor(() -> LayoutUtil.LAYOUT_MODE_SPLIT.equals(LayoutUtil.getLayoutMode(framework())));
		// Built while the layout is split, so the split buttons are visible.
		View row = volumes.getView(0, null, layout);
		assertEquals(View.VISIBLE, row.findViewById(R.id.volume_split_view_image_btns).getVisibility());

		shadowOf(activity).clickMenuItem(R.id.menu_item_layout_2d);
		waitFor(() -> LayoutUtil.LAYOUT_MODE_SINGLE.equals(LayoutUtil.getLayoutMode(framework())));
		// The old row is passed back as the view to reuse, so this checks that a rebound row hides
		// the buttons rather than keeping them visible.
		assertEquals(View.GONE, volumes.getView(0, row, layout).findViewById(R.id.volume_split_view_image_btns).getVisibility());
	}

	@Test
	@Config(qualifiers = "land")
	public void aSecondSeriesGoesIntoTheRightCellOfASideBySideLayout() throws Exception {
		open("2.25.1001.3", "Coronal");
		shadowOf(activity).clickMenuItem(R.id.menu_item_layout_1x2);
		// Both the child count and the bottom-right id are waited for, since the count alone does
		// not show the id is set.
		waitFor(() -> layout.getChildCount() == 2 && layout.getBottomRightViewId() != null);
		UUID right = layout.getBottomRightViewId();
		assertEquals(layout.getViewIdByIndex(1), right);

		// The split button on the Scout series row sends that series to the right cell, while the
		// left cell keeps Coronal.
		seriesRow("2.25.1001.1").findViewById(R.id.series_split_right_bottom_image_btn).performClick();
		waitForVolume(1, "Scout");
		assertEquals("Coronal", value("/ViewList/GUID-" + layout.getTopLeftViewId() + "/SelectedVolume"));
	}

	@Test
	public void uprightTheSplitIsStackedAndASeriesGoesIntoTheBottomCell() throws Exception {
		open("2.25.1001.3", "Coronal");
		MenuBuilder menu = new MenuBuilder(activity);
		// A fresh MenuBuilder is filled to read which layout items the portrait screen offers.
		activity.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_item_layout_1x2).isVisible());
		assertTrue(menu.findItem(R.id.menu_item_layout_2x1).isVisible());

		shadowOf(activity).clickMenuItem(R.id.menu_item_layout_2x1);
		waitFor(() -> layout.getChildCount() == 2 && layout.getBottomRightViewId() != null);
		seriesRow("2.25.1001.1").findViewById(R.id.series_split_right_bottom_image_btn).performClick();
		// In the stacked layout the bottom-right id names the lower cell, which must now show
		// Scout.
		waitFor(() -> "Scout".equals(value("/ViewList/GUID-" + layout.getBottomRightViewId() + "/SelectedVolume")));
		assertEquals("Coronal", value("/ViewList/GUID-" + layout.getTopLeftViewId() + "/SelectedVolume"));
	}

	@Test
	public void aSeriesOfAnotherStudyIsShownOnceItsStudyIsLoaded() throws Exception {
		openT1WithThePatientsStudies();
		// The search results list this study, but its series have not been fetched yet.
		assertFalse(isLoaded("2.25.1001"));

		// Two volumes: the study is loaded, the first volume shown and the drawer opens on the volumes.
		drawer().getStudyListDisplayAdapter().getView(studyRow("2.25.1001"), null, layout).performClick();
		waitFor(() -> "2.25.1001".equals(((Series) drawer().getSeriesListDisplayAdapter().getItem(0)).getStudyInstanceUID()));
		seriesRow("2.25.1001.2").performClick();
		waitForVolume(0, "Axial");
		waitFor(() -> drawer().getVolumeListDisplayAdapter() != null && View.VISIBLE == activity.findViewById(R.id.viewer_drawer).getVisibility());
		// The two volumes of series 2.25.1001.2.
		assertEquals(2, drawer().getVolumeListDisplayAdapter().getCount());
		assertTrue(isLoaded("2.25.1001"));
	}

	@Test
	public void aCancelledSeriesLoadLeavesTheSeriesPageAsItWas() throws Exception {
		openT1WithThePatientsStudies();
		SeriesListDisplayAdapter series = drawer().getSeriesListDisplayAdapter();

		// The study's series are not loaded: the progress dialog shows and is cancelled at once.
		drawer().getStudyListDisplayAdapter().getView(studyRow("2.25.1001"), null, layout).performClick();
		// Cancels the progress dialog before the series load has finished.
		ShadowDialog.getLatestDialog().cancel();
		// A task queued after the load on its serial executor runs once the load has posted its end.
		final boolean[] ended = {false};
		AsyncTask.SERIAL_EXECUTOR.execute(() -> ended[0] = true);
		// Once the flag is set the load's end has been posted; the wait for the closed dialog then
		// lets it run.
		waitFor(() -> ended[0]);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The series page keeps the same adapter, so the cancelled load put nothing in its place.
		assertEquals(series, drawer().getSeriesListDisplayAdapter());
	}

	@Test
	public void choosingFullMetadataShowsMoreEntries() throws Exception {
		open("2.25.1001.3", "Coronal");
		// Both entries are waited for, since the metadata tree can fill after the volume is shown.
		waitFor(() -> metadata("Modality") != null && "1".equals(metadata("SeriesNumber").getChildText("Show")));
		// Normal metadata: the series number top right, the modality hidden.
		assertEquals("1", metadata("SeriesNumber").getChildText("Show"));
		assertEquals("2", metadata("SeriesNumber").getChildText("Location"));
		assertEquals("0", metadata("Modality").getChildText("Show"));

		Window window = activity.getWindow();
		// Opens the metadata menu, then picks the item whose id is Menu.FIRST + 2; the checks that
		// follow run at once, without a wait.
		window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_item_metadata, 0);
		window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, com.actionbarsherlock.view.Menu.FIRST + 2, 0);
		assertEquals("1", metadata("Modality").getChildText("Show"));
		assertEquals("3", metadata("Modality").getChildText("Location"));
		assertEquals("1", metadata("SeriesNumber").getChildText("Location"));
	}

	@Test
	public void aLostImagingConnectionReturns103() throws Exception {
		open("2.25.1001.3", "Coronal");
		// Stopping the server cuts the viewer's connection; the activity then finishes with result
		// code 103.
		standIn.stop();
		waitFor(() -> activity.isFinishing());
		assertEquals(103, shadowOf(activity).getResultCode());
	}

	private Element metadata(String key) {
		// The tree is null before any metadata has come, and the loop then runs over an empty list
		// and returns null.
		Element metadata = framework().getState().getStateManager().getTree("/Metadata");
		for (Object item : metadata == null ? new ArrayList<Object>() : metadata.getChildren()) {
			// The first entry whose Key child matches is returned.
			if (key.equals(((Element) item).getChildText("Key"))) {
				return (Element) item;
			}
		}
		return null;
	}
}
