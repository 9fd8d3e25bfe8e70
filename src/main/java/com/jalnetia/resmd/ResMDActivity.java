/*
 * Connects a ResMDFramework web client to the server named in the intent extras and waits for the
 * first layout event. Only then does it set up the metadata behaviour under the app-state lock and
 * queue the load of the extras' series into the top-left view. Loader callbacks arrive off the UI
 * thread and are posted to it; they open the volumes page, ask for a slice subset or report that
 * there are no volumes. Drawer contents live in one EnhancedStudyList, which local broadcasts
 * update. The closing flag, set by finish() and onDestroy, decides whether a dropped connection is
 * probed and turned into a result code.
 */
package com.jalnetia.resmd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalnetia.resmd.actionprovider.MetadataDisplayActionProvider;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.behavior.MetadataBehavior;
import com.jalnetia.resmd.dataloader.DataLoader;
import com.jalnetia.resmd.displayadapter.SeriesListDisplayAdapter;
import com.jalnetia.resmd.displayadapter.StudyListDisplayAdapter;
import com.jalnetia.resmd.displayadapter.VolumeListDisplayAdapter;
import com.jalnetia.resmd.model.EnhancedStudy;
import com.jalnetia.resmd.model.EnhancedStudyList;
import com.jalnetia.resmd.model.ResmdVolume;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.model.Study;
import com.jalnetia.resmd.task.ResmdTaskManager;
import com.jalnetia.resmd.task.TaskResultType;
import com.jalnetia.resmd.util.ResmdDialogUtil;
import com.jalnetia.resmd.util.ResmdDrawerUtil.DrawerPage;
import com.jalnetia.util.Log;
import com.jalnetia.view.gestures.SingleTapGestureListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import calrinor.event.EmptyArgs;
import calrinor.event.EventHandler;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlStateLock;

/**
 * The image viewer. It opens a remote-view session on the server its extras name, shows the
 * server's views in a ResMDLayoutView and loads the series it was started for into the top-left
 * view. Its drawer lists the studies of the search, the series of a study and the volumes of a
 * series; choosing one loads it. Back to the search screen it returns 101 when the server ended
 * the session (as it does with idle sessions), 102 when the server failed it, 103 when the server
 * could not be reached any more, and 104 when the app's inactivity timeout closes every screen.
 */
public class ResMDActivity extends ExpiringSessionActivity implements MetadataBehavior.ImageViewerActivity, SingleTapGestureListener {

	private static final String TAG = "ResMDActivity";

	/**
	 * Result codes handed back through setResult; finishWithResult sets only the first one, and
	 * closeAllReceiver sets 104 just before the base class finishes the screen.
	 */
	static final int RESULT_SESSION_ENDED = 101;
	static final int RESULT_SERVER_ERROR = 102;
	static final int RESULT_CONNECTION_LOST = 103;
	static final int RESULT_CLOSE_ALL = 104;

	private ResMDFramework framework;
	private ResMDLayoutView layoutView;
	private ResmdTaskManager taskManager;
	private DataLoader dataLoader;
	private ResMDCallbackHandler callbackHandler;
	private DrawerPagerAdapter drawerPagerAdapter;
	private ViewPager drawerViewPager;
	private View drawer;
	private EnhancedStudyList enhancedStudyList;
	private KOIconViewManager koIconViewManager;
	private MetadataBehavior metadataBehavior;

	/**
	 * Read once from the "IsBenchTestMode" extra; it chooses the interaction mode, square cells
	 * and the metadata behaviour's initialization.
	 */
	private boolean benchTestMode;
	/**
	 * The series whose volumes volumesCallback lists. It is set from the extras in setupDrawer and
	 * on every series selection, and stays null when no series matches.
	 */
	private Series loadedSeries;
	private String identifierForStudy;
	/**
	 * Guards firstLayoutHandler, so the series from the extras is queued at most once even if more
	 * layout events arrive.
	 */
	private boolean firstLoadQueued;
	/**
	 * True once the volumes page has been opened for loadedSeries; each series selection resets
	 * it, so the page opens once per selection.
	 */
	private boolean volumesShown;
	/** Set once the screen closes, so the session's end is not taken for a lost connection. */
	private boolean closing;
	/**
	 * The session URI as last seen while connected. classifySessionEnd probes it after a
	 * disconnect, and while it is null a disconnect is not classified.
	 */
	private URI sessionUri;
	/**
	 * Text for the task-alert dialog, read by onPrepareDialog when that dialog is shown.
	 */
	private String taskAlertMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered ahead of the base class's timeout receiver, which finishes the screen: the
		// result has to be set before that finish hands it back.
		registerReceiver(closeAllReceiver, new IntentFilter(ResMDApplication.ACTION_INACTIVITY_TIMEOUT));
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		benchTestMode = intent.getBooleanExtra("IsBenchTestMode", false);
		if (intent.getBooleanExtra("IsFullScreenMode", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.resmd_viewer);
		String customTitle = intent.getStringExtra("CustomTitle");
		setTitle(customTitle != null ? customTitle : DicomUtilities.formatNameString(intent.getStringExtra("PatientName")));

		// The session carries the cookies of the user's connection.
		ServerConnection connection = ResMDApplication.getCurrentServerConnection();
		// A null cookie store is passed when there is no current connection.
		framework = new ResMDFramework(null, (connection != null) ? connection.getCookieStore() : null);
		framework.getWebClient().setCommandFilter(new ResMDCommandFilter());

		layoutView = (ResMDLayoutView) findViewById(R.id.resmd_layout_view);
		layoutView.setInteractionMode(benchTestMode ? ResMDView.InteractionMode.BenchTestMode : ResMDView.InteractionMode.Normal);
		layoutView.setCollaborationHostAllowsInteraction(true);
		layoutView.attachSingleTapGestureRecognizer(this);
		// Bench tests compare square test images, so their cells are kept square.
		layoutView.setAspectRatio(benchTestMode ? 1.0f : 0.0f);
		layoutView.setFramework(framework);
		layoutView.addLayoutChangedHandler(firstLayoutHandler);

		taskManager = new ResmdTaskManager(framework);
		dataLoader = new DataLoader(framework, taskManager, noVolumesCallback, volumesCallback, subsetSelectorCallback);
		// The series-selected callback is wrapped so that loadedSeries and volumesShown are
		// updated before the load is queued, since volumesCallback reads both when the loader
		// reports volumes.
		callbackHandler = new ResMDCallbackHandler(this, dataLoader, layoutView) {
			@Override
			public ResmdCallBack<Series> getSeriesSelectedCallback() {
				final ResmdCallBack<Series> loadSeries = super.getSeriesSelectedCallback();
				return new ResmdCallBack<Series>() {
					public void execute(Series series) {
						// Once loaded, a series with several volumes opens the drawer on them.
						loadedSeries = series;
						volumesShown = false;
						loadSeries.execute(series);
					}
				};
			}
		};

		ArrayList<String> koReferences = intent.getStringArrayListExtra("KOReferenceInstanceList");
		// A missing extra stays null rather than becoming an empty set, so the drawer and icon
		// code see that no key-object references were given.
		HashSet<String> koReferencedInstances = (koReferences != null) ? new HashSet<String>(koReferences) : null;
		setupDrawer(intent, koReferencedInstances);

		koIconViewManager = new KOIconViewManager(framework, layoutView);
		if (koReferencedInstances != null) {
			// Cell 0 is the same index that the "LayoutCell" extra carries in drawerReceiver, and
			// it is used for the series loaded at start.
			koIconViewManager.setKOReferencedInstances(koReferencedInstances, 0);
		}

		AppConfiguration config = AppConfiguration.getInstance(getApplicationContext());
		metadataBehavior = new MetadataBehavior(this, framework, this, config.hasFeature(AppConfiguration.Feature.USE_VETERINARY_METADATA),
				config.hasFeature(AppConfiguration.Feature.ACCESSION_IN_METADATA));

		// Local broadcasts from the drawer lists, handled by drawerReceiver and unregistered in
		// onDestroy.
		IntentFilter drawerActions = new IntentFilter("PerformDrawerAction");
		drawerActions.addAction("MarkLoadedStudy");
		drawerActions.addAction("SwitchSeriesList");
		drawerActions.addAction("SwitchStudy");
		LocalBroadcastManager.getInstance(this).registerReceiver(drawerReceiver, drawerActions);

		// Both handlers are removed in onDestroy before the disconnect, so tearing down the
		// session does not fire them.
		framework.addChildChangedHandler(ResMDConstants.TASKS_PATH, taskResultHandler);
		framework.getWebClient().addConnectedChangedHandler(connectedChangedHandler);
		String appName = intent.getStringExtra("AppName");
		try {
			// A missing "ServerPort" extra gives -1, which leaves the URI without a port. Any
			// exception from building the URI or from connect ends the screen with
			// RESULT_CONNECTION_LOST.
			URI server = new URI(intent.getStringExtra("Scheme"), null, intent.getStringExtra("ServerHost"), intent.getIntExtra("ServerPort", -1), null, null, null);
			framework.getWebClient().connect(server, (appName != null) ? appName : ResMDConstants.APPLICATION_NAME, intent.getStringExtra("Username"),
					intent.getStringExtra("Password"));
		} catch (Exception e) {
			Log.e(TAG, "No server to view on", e);
			finishWithResult(RESULT_CONNECTION_LOST);
		}
	}

	/**
	 * The studies page lists the search's studies (or, without a search, the loaded one) with the
	 * loaded study marked and first; the series page lists the loaded study's series.
	 */
	private void setupDrawer(Intent intent, HashSet<String> koReferencedInstances) {
		drawer = findViewById(R.id.viewer_drawer);
		identifierForStudy = intent.getStringExtra("UniqueHashForStudy");
		ArrayList<Series> seriesList = intent.getParcelableArrayListExtra("SeriesList");
		String seriesInstanceUid = intent.getStringExtra("SeriesInstanceUID");
		// When several series share the UID, the last one wins. With no match, loadedSeries stays
		// null and volumesCallback does nothing until a series is selected.
		for (Series series : seriesList) {
			if (series.getSeriesInstanceUID() != null && series.getSeriesInstanceUID().equals(seriesInstanceUid)) {
				loadedSeries = series;
			}
		}

		ArrayList<Study> studies = intent.getParcelableArrayListExtra("StudyList");
		// Without a search list, the first entry of the series list is added as the only study, so
		// the series list must not be empty in that case.
		if (studies == null || studies.isEmpty()) {
			studies = new ArrayList<Study>();
			studies.add(seriesList.get(0));
		}
		// The "SearchResultsTruncated" flag is passed on with the studies.
		enhancedStudyList = new EnhancedStudyList(studies, intent.getBooleanExtra("SearchResultsTruncated", false), false);
		markLoadedStudy(identifierForStudy, seriesList, koReferencedInstances);

		drawerPagerAdapter = new DrawerPagerAdapter(this, callbackHandler);
		drawerPagerAdapter.setStudyListDisplayAdapter(new StudyListDisplayAdapter(this, enhancedStudyList, framework, layoutView));
		drawerPagerAdapter.setSeriesListDisplayAdapter(new SeriesListDisplayAdapter(this, identifierForStudy, seriesList, koReferencedInstances, framework,
				layoutView, callbackHandler));
		drawerViewPager = (ViewPager) findViewById(R.id.drawer_viewpager);
		drawerViewPager.setAdapter(drawerPagerAdapter);
		drawerViewPager.setOnPageChangeListener(drawerPagerAdapter);
		// The drawer starts on the series page, which lists the loaded study's series.
		drawerViewPager.setCurrentItem(DrawerPage.SeriesPage.getPageNumber());

		((RadioGroup) findViewById(R.id.drawer_search_sort_radio_group)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The sort field is the checked button's tag; when the check is cleared, checkedId
				// is -1, no button is found and the order is kept.
				View button = group.findViewById(checkedId);
				if (button != null) {
					enhancedStudyList.sortStudyListByField((String) button.getTag());
					drawerPagerAdapter.getStudyListDisplayAdapter().notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Marks the study loaded, with its series, and moves it among the loaded studies.
	 */
	private void markLoadedStudy(String key, ArrayList<Series> seriesList, HashSet<String> koReferencedInstances) {
		enhancedStudyList.findAndMarkLoadedStudy(key);
		EnhancedStudy study = enhancedStudyList.getEnhancedStudy(key);
		// A null series list or null reference set leaves the study's current value, which is how
		// SwitchStudy keeps the references it already has.
		if (study != null && seriesList != null) {
			study.setSeriesList(seriesList);
		}
		if (study != null && koReferencedInstances != null) {
			study.setKOReferencedInstances(koReferencedInstances);
		}
		// The list is sorted again after every mark, so the newly loaded study moves among the
		// loaded ones with their headers.
		enhancedStudyList.sortLoadedStudiesAndAddHeaders();
	}

	private void setDrawerOpen(boolean open) {
		if (open) {
			// Rows show which volumes are loaded now.
			drawerPagerAdapter.getStudyListDisplayAdapter().notifyDataSetChanged();
			drawerPagerAdapter.getSeriesListDisplayAdapter().notifyDataSetChanged();
		}
		drawer.setVisibility(open ? View.VISIBLE : View.GONE);
	}

	private boolean isDrawerOpen() {
		return drawer.getVisibility() == View.VISIBLE;
	}

	/**
	 * Once the server's first layout is in place: the metadata behaviour takes up the state, and
	 * the series of the extras is loaded into the top-left view.
	 */
	private final EventHandler<EmptyArgs> firstLayoutHandler = new EventHandler<EmptyArgs>() {
		@Override
		public void invoke(Object sender, EmptyArgs e) {
			UUID topLeftViewId = layoutView.getTopLeftViewId();
			// Layout events before the top-left view exists are ignored; the handler stays
			// registered until one finds it.
			if (firstLoadQueued || topLeftViewId == null) {
				return;
			}
			firstLoadQueued = true;
			layoutView.removeLayoutChangedHandler(this);
			// Both initialization steps run under one app-state lock, and the finally block
			// releases it even if one of them throws.
			XmlStateLock lock = framework.aquireLockForAppState();
			try {
				metadataBehavior.initialize(benchTestMode);
				metadataBehavior.handleStateIsInitialized(lock);
			} finally {
				lock.release();
			}
			Intent intent = getIntent();
			// The load goes to the top-left view's id, taken from the same layout event that
			// allowed it.
			dataLoader.queueLoadData(identifierForStudy, intent.getStringExtra("StudyInstanceUID"), intent.getStringExtra("SeriesInstanceUID"),
					intent.getStringExtra("RepositoryName"), topLeftViewId);
		}
	};

	private final ResmdCallBack<Map<String, Object>> noVolumesCallback = new ResmdCallBack<Map<String, Object>>() {
		@Override
		public void execute(Map<String, Object> param) {
			// Posted to the UI thread because showDialog must run there and the loader calls back
			// from elsewhere.
			runOnUiThread(new Runnable() {
				public void run() {
					showDialog(ResMDConstants.DIALOG_ID_NO_VOLUMES_TO_SELECT);
				}
			});
		}
	};

	/**
	 * The series just loaded has several volumes: the drawer opens on them.
	 */
	private final ResmdCallBack<Map<String, Object>> volumesCallback = new ResmdCallBack<Map<String, Object>>() {
		@Override
		public void execute(Map<String, Object> param) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Returns early when the page was already opened for this selection, or when
					// there is no series or it has no volumes.
					if (volumesShown || loadedSeries == null || loadedSeries.getResmdVolumeArrayList().isEmpty()) {
						return;
					}
					volumesShown = true;
					// A fresh adapter is built for each opening, with the selection callbacks
					// taken from the same callback handler as the series page.
					VolumeListDisplayAdapter volumes = new VolumeListDisplayAdapter(ResMDActivity.this, loadedSeries.getIdentifierKey(), loadedSeries, framework, layoutView);
					volumes.setVolumeSelectedCallback(callbackHandler.getVolumeSelectedCallback());
					volumes.setOnVolumeSelectionCompleteCallback(callbackHandler.getVolumeSelectionCompleteCallback());
					volumes.setSplitViewLoadOrSelectCallback(callbackHandler.getSplitViewLoadOrSelectCallback());
					// From the series page the volumes page is in reach, so its list exists to reset.
					drawerViewPager.setCurrentItem(DrawerPage.SeriesPage.getPageNumber(), false);
					drawerPagerAdapter.setVolumeListDisplayAdapter(volumes);
					drawerPagerAdapter.forceResetVolumeListView();
					// This second page change is animated, unlike the first, and the drawer is
					// then opened so the list is visible.
					drawerViewPager.setCurrentItem(DrawerPage.VolumesPage.getPageNumber());
					setDrawerOpen(true);
				}
			});
		}
	};

	private final ResmdCallBack<Map<String, Object>> subsetSelectorCallback = new ResmdCallBack<Map<String, Object>>() {
		@Override
		public void execute(final Map<String, Object> params) {
			runOnUiThread(new Runnable() {
				public void run() {
					selectSubset(params);
				}
			});
		}
	};

	/**
	 * A volume deeper than the server shows at once (/SubsetSelector/Max) is shown from the slice
	 * the user picks; any other volume is selected whole.
	 */
	private void selectSubset(Map<String, Object> params) {
		// The volume is cloned so that the subset bounds set below do not change the volume the
		// drawer lists.
		final ResmdVolume volume = (ResmdVolume) ((ResmdVolume) params.get("volume")).clone();
		final UUID viewGuid = (UUID) params.get("viewGuid");
		final String studyUid = (String) params.get("studyUID");
		final String repository = (String) params.get("repository");
		int max = 0;
		try {
			// A missing value makes parseInt throw NumberFormatException as well, so max stays 0
			// and the whole volume is selected.
			max = Integer.parseInt(framework.getState().getValue(ResMDConstants.SUBSET_SELECTOR_MAX_PATH));
		} catch (NumberFormatException e) {
			// no limit given
		}
		final int maxSlices = max;
		if (maxSlices <= 0 || volume.getDepth() <= maxSlices) {
			dataLoader.showSubsetSelector = false;
			dataLoader.queueSelectData(volume, viewGuid, studyUid, repository);
			return;
		}
		final NumberPicker firstSlice = new NumberPicker(this);
		firstSlice.setMinValue(1);
		// With depth 100 and max 40, the picker offers 1 to 61, so every choice leaves 40 slices
		// before the end.
		firstSlice.setMaxValue(volume.getDepth() - maxSlices + 1);
		new AlertDialog.Builder(this).setTitle(R.string.viewer_subset_title)
				.setMessage(getString(R.string.viewer_subset_message, volume.getDepth(), maxSlices)).setView(firstSlice)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Bounds are zero-based and inclusive: choosing 61 in that example gives
						// start 60 and end 61 + 40 - 2 = 99, which is 40 slices ending on the last
						// one. Cancel queues nothing.
						volume.setSubsetStart(String.valueOf(firstSlice.getValue() - 1));
						volume.setSubsetEnd(String.valueOf(firstSlice.getValue() + maxSlices - 2));
						dataLoader.showSubsetSelector = false;
						dataLoader.queueSelectData(volume, viewGuid, studyUid, repository);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * A task that fails shows the task-failed dialog; one that ends with an alert shows its text.
	 */
	private final EventHandler<ValueChangedEventArgs> taskResultHandler = new EventHandler<ValueChangedEventArgs>() {
		@Override
		public void invoke(Object sender, ValueChangedEventArgs args) {
			String path = args.getPath();
			// Only a task's Result value matters here, and nothing is shown once the screen is
			// closing.
			if (path == null || !path.endsWith("/Result") || closing) {
				return;
			}
			TaskResultType result = TaskResultType.fromString(args.getNewValue());
			if (result == TaskResultType.FAILED) {
				showDialog(ResMDConstants.DIALOG_ID_TASK_FAILED);
			} else if (result == TaskResultType.ALERT) {
				// The alert text sits beside the result: ".../Task/Result" becomes
				// ".../Task/ExtendedResult".
				taskAlertMessage = framework.getState().getValue(path.substring(0, path.length() - "Result".length()) + "ExtendedResult");
				showDialog(ResMDConstants.DIALOG_ID_TASK_ALERT_MESSAGE);
			}
		}
	};

	private final EventHandler<EmptyArgs> connectedChangedHandler = new EventHandler<EmptyArgs>() {
		@Override
		public void invoke(Object sender, EmptyArgs e) {
			// Each connect records the session URI. A disconnect is probed only when the screen is
			// not closing and a session had been established.
			if (framework.getWebClient().isConnected()) {
				sessionUri = framework.getWebClient().getSessionURI();
			} else if (!closing && sessionUri != null) {
				classifySessionEnd(sessionUri);
			}
		}
	};

	/**
	 * Asks the server about the session that ended: gone (404) means the server ended it, another
	 * answer that it failed, no answer that the connection to it is lost.
	 */
	private void classifySessionEnd(final URI session) {
		final Intent intent = getIntent();
		// The probe runs on its own thread because network I/O is not allowed on the UI thread;
		// the result is posted back to the UI thread.
		new Thread(new Runnable() {
			public void run() {
				int result;
				try {
					HttpURLConnection probe = (HttpURLConnection) session.toURL().openConnection();
					// Connect and read each wait at most 10 s; a timeout is an IOException and so
					// counts as a lost connection.
					probe.setConnectTimeout(10000);
					probe.setReadTimeout(10000);
					String username = intent.getStringExtra("Username");
					if (username != null) {
						String credentials = username + ":" + intent.getStringExtra("Password");
						// The Basic header is the Base64 of "user:password" in UTF-8; NO_WRAP
						// keeps it on one header line.
						probe.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
					}
					// Only 404 counts as a session the server ended; any other status code, 200
					// included, counts as a server error.
					result = (probe.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) ? RESULT_SESSION_ENDED : RESULT_SERVER_ERROR;
					probe.disconnect();
				} catch (IOException e) {
					result = RESULT_CONNECTION_LOST;
				}
				final int code = result;
				runOnUiThread(new Runnable() {
					public void run() {
						// If the screen closed while the probe ran, finishWithResult does nothing.
						finishWithResult(code);
					}
				});
			}
		}, "Session end").start();
	}

	private void finishWithResult(int resultCode) {
		// The first result wins, because finish() sets closing, and later calls neither overwrite
		// the result nor finish again.
		if (!closing) {
			setResult(resultCode);
			finish();
		}
	}

	@Override
	public void finish() {
		// Set before super.finish(), so a disconnect or task result that follows is ignored
		// instead of probed or shown.
		closing = true;
		super.finish();
	}

	private final BroadcastReceiver closeAllReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the result is set here; the base class's receiver, registered after this one,
			// finishes the screen.
			ResMDActivity.this.setResult(RESULT_CLOSE_ALL);
		}
	};

	private final BroadcastReceiver inactivityWarningReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered only between onResume and onPause, so the warning appears only while the
			// viewer is in front.
			showDialog(ResMDConstants.DIALOG_ID_SESSION_INACTIVE);
		}
	};

	private final BroadcastReceiver drawerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String key = intent.getStringExtra("UniqueHashForStudy");
			// PerformDrawerAction only closes the drawer; the other actions update the study list.
			if ("PerformDrawerAction".equals(action)) {
				setDrawerOpen(false);
			} else if ("MarkLoadedStudy".equals(action)) {
				// The report was opened from the series page, which lists that study's series.
				markLoadedStudy(key, drawerPagerAdapter.getSeriesListDisplayAdapter().getSeriesList(), null);
				drawerPagerAdapter.forceResetStudyListView();
			} else {
				// SwitchSeriesList or SwitchStudy: a study was loaded into a cell (-1: a report).
				// SwitchStudy carries no series list, and the study keeps its key-object references.
				ArrayList<Series> seriesList = intent.getParcelableArrayListExtra("SeriesList");
				ArrayList<String> koReferences = intent.getStringArrayListExtra("KOReferenceInstanceList");
				HashSet<String> koReferencedInstances = null;
				if (seriesList != null) {
					// A SwitchSeriesList without a reference list gives an empty set, which clears
					// the study's old references; SwitchStudy has no series list, so null keeps
					// them.
					koReferencedInstances = (koReferences != null) ? new HashSet<String>(koReferences) : new HashSet<String>();
				}
				markLoadedStudy(key, seriesList, koReferencedInstances);
				drawerPagerAdapter.getStudyListDisplayAdapter().notifyDataSetChanged();
				int layoutCell = intent.getIntExtra("LayoutCell", -1);
				// The key-object icons change only when a series list came with the broadcast and
				// a real cell was named.
				if (seriesList != null && layoutCell >= 0) {
					koIconViewManager.setKOReferencedInstances(koReferencedInstances, layoutCell);
				}
			}
		}
	};

	@Override
	public void singleTapGesture(PointF pt) {
		// A tap on the images closes the drawer.
		if (isDrawerOpen()) {
			setDrawerOpen(false);
		}
	}

	@Override
	public void onBackPressed() {
		if (isDrawerOpen()) {
			setDrawerOpen(false);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * With the volume slice scrolling setting on, the volume keys step the selected view's slices.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean volumeKey = keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
		ResMDView view = layoutView.getSelectedView();
		// Volume keys step slices only when the preference is on and a view is selected; otherwise
		// they keep their usual system behaviour.
		if (volumeKey && view != null && PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(ResMDConstants.PREF_KEY_VOLUME_SLICE_SCROLLING, false)) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				view.onFineScrollUp();
			} else {
				view.onFineScrollDown();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.resmd_menu, menu);
		MetadataDisplayActionProvider metadataDisplay = new MetadataDisplayActionProvider(this);
		metadataDisplay.setMetadataDisplaySource(metadataBehavior);
		menu.findItem(R.id.menu_item_metadata).setActionProvider(metadataDisplay);
		// The split follows the orientation, as ResMDLayoutView finds its two cells: side by side in
		// landscape, stacked upright.
		boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		menu.findItem(R.id.menu_item_layout_1x2).setVisible(landscape);
		menu.findItem(R.id.menu_item_layout_2x1).setVisible(!landscape);
		// The app-state dialog is reachable only with the debugging feature configured.
		menu.findItem(R.id.menu_item_app_state).setVisible(
				AppConfiguration.getInstance(getApplicationContext()).hasFeature(AppConfiguration.Feature.APP_STATE_DEBUGGING));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_item_drawer) {
			setDrawerOpen(!isDrawerOpen());
		} else if (itemId == R.id.menu_item_layout_2d) {
			layoutView.setViewMode(ResMDView.Mode.Mode2D, true);
		} else if (itemId == R.id.menu_item_layout_3d) {
			layoutView.setViewMode(ResMDView.Mode.Mode3D, true);
		} else if (itemId == R.id.menu_item_layout_mipmpr) {
			layoutView.setViewMode(ResMDView.Mode.ModeMIPMPR, true);
		} else if (itemId == R.id.menu_item_layout_1x2) {
			layoutView.setViewMode(ResMDView.Mode.Mode1X2, true);
		} else if (itemId == R.id.menu_item_layout_2x1) {
			layoutView.setViewMode(ResMDView.Mode.Mode2X1, true);
		} else if (itemId == R.id.menu_item_reset) {
			// Reset restores both the layout and the metadata display to their defaults.
			layoutView.reset();
			metadataBehavior.resetToDefault();
		} else if (itemId == R.id.menu_item_app_state) {
			showDialog(ResMDConstants.DIALOG_ID_DEBUG_APPSTATE);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
			case ResMDConstants.DIALOG_ID_SESSION_INACTIVE:
				// Not cancelable, so the warning goes away only through OK, which resets the
				// application's inactivity timer.
				builder.setTitle(R.string.warning_dialog_title).setMessage(R.string.warning_session_inactive).setCancelable(false);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((ResMDApplication) getApplication()).resetTimeout();
					}
				});
				break;
			case ResMDConstants.DIALOG_ID_TASK_FAILED:
				// This dialog comes ready-made from ResmdDialogUtil and needs no preparing.
				return ResmdDialogUtil.createLoadFailedDialog(this);
			case ResMDConstants.DIALOG_ID_TASK_ALERT_MESSAGE:
				// The message is set on each showing.
				builder.setTitle(R.string.viewer_task_alert_title).setMessage("").setPositiveButton(R.string.ok, null);
				break;
			case ResMDConstants.DIALOG_ID_DEBUG_APPSTATE:
				// The empty message gives the dialog a message area that onPrepareDialog fills
				// with the current app state.
				builder.setTitle(R.string.viewer_app_state).setMessage("").setPositiveButton(R.string.ok, null);
				break;
			case ResMDConstants.DIALOG_ID_NO_VOLUMES_TO_SELECT:
				builder.setTitle(R.string.viewer_no_volumes_title).setMessage(R.string.viewer_no_volumes_message).setPositiveButton(R.string.ok, null);
				break;
			default:
				return super.onCreateDialog(id);
		}
		return builder.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialogs created here are kept and reused across showings, so their messages are
		// refreshed each time they are shown.
		if (id == ResMDConstants.DIALOG_ID_TASK_ALERT_MESSAGE) {
			((AlertDialog) dialog).setMessage(taskAlertMessage);
		} else if (id == ResMDConstants.DIALOG_ID_DEBUG_APPSTATE) {
			((AlertDialog) dialog).setMessage(framework.getAppStateAsText("/"));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The layout view follows the screen's resume and pause, and the warning receiver is live
		// only in between.
		layoutView.onResume();
		registerReceiver(inactivityWarningReceiver, new IntentFilter(ResMDApplication.ACTION_INACTIVITY_WARNING));
	}

	@Override
	protected void onPause() {
		unregisterReceiver(inactivityWarningReceiver);
		layoutView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Set first, so that anything fired during teardown, including the disconnect below, is
		// not taken for a session end.
		closing = true;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(drawerReceiver);
		// The base class unregisters its own timeout receiver in super.onDestroy, which runs last.
		unregisterReceiver(closeAllReceiver);
		framework.getWebClient().removeConnectedChangedHandler(connectedChangedHandler);
		framework.removeChildChangedHandler(ResMDConstants.TASKS_PATH, taskResultHandler);
		koIconViewManager.onDestroy();
		metadataBehavior.onDestroy();
		taskManager.destroy();
		layoutView.onDestroy();
		// The web client disconnects last, after the task manager and layout view have been torn
		// down.
		framework.getWebClient().disconnect();
		super.onDestroy();
	}

	@Override
	public void refreshLayout() {
		// Part of the image-viewer interface: the metadata behaviour calls it to redraw the
		// layout.
		layoutView.refresh();
	}

	/**
	 * The viewer shows the patient's data to the user who searched for it, so nothing is hidden.
	 */
	@Override
	public boolean shouldHideConfidentialMetadata() {
		return false;
	}

	@Override
	public boolean isBenchTestMode() {
		return benchTestMode;
	}
}
