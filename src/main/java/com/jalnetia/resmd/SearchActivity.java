/*
 * Runs a study search screen. It builds DICOM query parameters from either a sliding
 * recent-studies date window or the search input fragment, runs the study list query on the shared
 * server connection's executor, and hands the results to a fresh QueryDisplayAdapter shown in the
 * results fragment. An ACTION_VIEW launch switches to URL mode: performUriLaunch points the shared
 * ServerConnection at the URL's server and connects, then loads and merges the repository list,
 * and only then does processViewModeUri query with the URL parameters and possibly open a series
 * directly. Selecting a series leads to a PDF download, a web or text report activity, or the
 * image viewer, which receives the study list, series list and connection details as extras. The
 * steps share results, seriesMap, the recent-window counters and one counted progress dialog,
 * where every showProgressDialog must be matched by one dismissProgressDialog.
 */
package com.jalnetia.resmd;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalnetia.resmd.AppConfiguration.Feature;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.displayadapter.DisplaySeriesInfo;
import com.jalnetia.resmd.displayadapter.QueryDisplayAdapter;
import com.jalnetia.resmd.model.Exam;
import com.jalnetia.resmd.model.Instance;
import com.jalnetia.resmd.model.RepositoryList;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.model.ServerPreferences;
import com.jalnetia.resmd.model.ServerPreferencesFactory;
import com.jalnetia.resmd.model.Study;
import com.jalnetia.resmd.model.TextReport;
import com.jalnetia.resmd.model.URLReport;
import com.jalnetia.resmd.model.VersionCompatibility;
import com.jalnetia.resmd.net.AuthenticationListener;
import com.jalnetia.resmd.net.HttpAsyncTask;
import com.jalnetia.resmd.net.HttpCallable;
import com.jalnetia.resmd.net.HttpThreadPoolExecutor;
import com.jalnetia.resmd.net.MultipleExecutionException;
import com.jalnetia.resmd.search.SearchInputFragment;
import com.jalnetia.resmd.search.SearchResultsFragment;
import com.jalnetia.resmd.util.ResmdDialogUtil;
import com.jalnetia.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import calrinor.util.StringUtil;

/**
 * Fragment to perform searching and view study/series results.
 */
public class SearchActivity extends SherlockFragmentActivity implements OnSharedPreferenceChangeListener, OnScrollListener, OnCancelListener {

	/* Test study UID prefix */
	private static final String TEST_STUDY_UID_PREFIX = "1.2.826.0.1.3680043.8.1293.137";
	/* Tag for debugging */
	public static final String TAG = "SearchActivity";
	
	/**
	 * Path fragments are matched with contains against the launch URL path in processViewModeUri;
	 * "imageviewer" and "serieslist" lead to the same query, and only the first sets
	 * isImageViewerUri so a series opens on its own.
	 */
	private static final String IMAGEVIEWER = "imageviewer";

	/**
	 * Checked before the other two fragments, so a path containing both "studylist" and
	 * "serieslist" is treated as a study list launch.
	 */
	private static final String STUDYLIST = "studylist";
	private static final String SERIESLIST = "serieslist";
	
	/**
	 * Created once in onCreate and handed to SeriesThumbnailQueue, including the queue that
	 * initialize creates when the field is null.
	 */
	private Handler handler;

	private SharedPreferences preferences;
	/**
	 * Gets the current adapter on each displayResults, receives scroll events, is paused in
	 * onPause, and is closed and set to null in onDestroy.
	 */
	private SeriesThumbnailQueue seriesThumbnailQueue;
	/**
	 * The activity never puts entries here itself; the same map instance goes to every adapter,
	 * and this class only reads it to find the series to launch and to build the SeriesList extra.
	 */
	private final Map<Study, List<Series>> seriesMap = new HashMap<Study, List<Series>>();

	/**
	 * A single ProgressDialog reused for every progress message; it is set back to null when
	 * progressDialogCount reaches zero in dismissProgressDialog.
	 */
	private ProgressDialog progressDialog;

	/*
	 * The current study search results.
	 */
	private List<Study> results;

	/**
	 * Kept so cancelNetworkTasks can cancel an in-flight study query; both query callbacks set it
	 * back to null.
	 */
	private HttpAsyncTask<List<Study>> studyQueryTask;
	/**
	 * Kept only so cancelNetworkTasks can cancel a running PDF download; the download's success
	 * path leaves it set.
	 */
	private HttpAsyncTask<Uri> pdfDownloadTask;
	/* The link launch's connection or repository list load, cancelled when the activity is destroyed. */
	private HttpAsyncTask<?> uriLaunchTask;

	/**
	 * Number of days each recent-studies window covers, parsed from the "recent_study_days" string
	 * preference; a non-numeric value falls back to 1.
	 */
	private int recentStudyDays;
	/**
	 * Ensures initialize runs executeWorkflow once per activity instance, so a second initialize
	 * call does not start another recent-studies query or search popover.
	 */
	private boolean workflowExecuted = false;
	/**
	 * Stored from onScrollStateChanged and forwarded to the thumbnail queue; nothing else in this
	 * class reads it.
	 */
	private int scrollState = SCROLL_STATE_IDLE;
	
	/**
	 * ViewSwitcher used as the list header; displayResults shows its sort radio group child when
	 * there are results and its empty-results child otherwise.
	 */
	private ViewSwitcher headerView;
	private RadioGroup sortRadioGroup;
	/**
	 * Holds the list divider that displayResults removes while the empty-results view is shown, so
	 * it can be put back when results arrive.
	 */
	private Drawable divider;
	
	/**
	 * List footer that loads the next, older recent-studies window; getProgressString shows it for
	 * recent queries and hides it for normal searches.
	 */
	private Button nextDaysButton;
	
	/**
	 * Set by openSeries before displaySeries runs; it is cleared in displaySeries' finally block
	 * and again in onPause.
	 */
	private boolean openingSeriesOrReport = false;
	private boolean showThumbnails = true;
	/**
	 * 1 means the next recent window ends today. Each successful recent query increments it, so
	 * the next window ends one day before the previous window's start date.
	 */
	private int nextDaysIterations = 1;
	private boolean studyListIsRecentStudies = false;
	/**
	 * queryStartDateMillis is written when recent parameters are calculated, but it is copied to
	 * previousStartDateMillis only in the query's success callback, so a failed query does not
	 * move the window back.
	 */
	private long previousStartDateMillis = 0;
	private long queryStartDateMillis = 0;
	/**
	 * Counts outstanding progress requests so that overlapping work, such as a connect step
	 * followed by a query, shares one dialog until the last request is dismissed.
	 */
	private AtomicInteger progressDialogCount = new AtomicInteger(0);

	// Activity Life Cycle Methods

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setupFragments, which reads isUriViewingMode to decide whether to create
		// the search input fragment at all.
		checkForUriViewingModeAction(getIntent());
		
		if(savedInstanceState!=null) {
			Log.d(TAG, "Instance State has a value!");
		}
		
		// The layout has to be set before setupFragments, which looks for
		// R.id.search_input_container to choose between phone and tablet mode.
		setContentView(R.layout.search);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		setupFragments();
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		handler = new Handler();

		// The activity registers itself for preference changes here and unregisters in onDestroy;
		// onSharedPreferenceChanged reacts only to the two keys this class reads.
		preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		preferences.registerOnSharedPreferenceChangeListener(this);

		AppConfiguration config = AppConfiguration.getInstance(getBaseContext());
		// Falls back to the configured default when the user has never set "show_thumbnails".
		showThumbnails = preferences.getBoolean("show_thumbnails", config.isShowingThumbnailsByDefault());

		seriesThumbnailQueue = new SeriesThumbnailQueue(handler, getBaseContext());
		
		// Inflated without a parent; onStart adds it to the results list as a header view.
		headerView = (ViewSwitcher)getLayoutInflater().inflate(R.layout.search_header, null);
		// Keeps the ViewSwitcher from sizing itself to its largest child, so the header's height
		// follows the child on display.
		headerView.setMeasureAllChildren(false);
		
		sortRadioGroup = (RadioGroup)headerView.findViewById(R.id.search_sort_radio_group);
		// The listener is held in a field so sortStudies can detach and reattach it around
		// programmatic checks.
		sortRadioGroup.setOnCheckedChangeListener(sortRadioGroupOnCheckedChangeListener);
		
		nextDaysButton = new Button(this);
		
		nextDaysButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Calls doSearch directly rather than showRecentStudies, so nextDaysIterations is
				// not reset and the query covers the window before the last one loaded.
				doSearch(true, true);
			}
		});

		// Must run after nextDaysButton exists, because it sets the button's text from the day
		// count.
		setRecentStudiesNextDays(preferences);
		
		// Runs last because it may start network work that needs the handler, the preferences and
		// the thumbnail queue set up above.
		initialize();
	}
	
	/**
	 * True when the layout has no search input container (phone layout); the search input then
	 * appears as a dialog, and displayResults dismisses it.
	 */
	private boolean singleFragmentDisplay = false;
	private SearchResultsFragment resultsFragment;
	private SearchInputFragment searchInputFragment;
	/**
	 * Set in setupFragments from the RESTRICTED_URL_LAUNCH_MODE feature; combined with
	 * isUriViewingMode, it hides the search UI and is passed to the image viewer.
	 */
	private boolean restrictedMode;
	
	/**
	 * Decides phone or tablet mode from whether the input container exists in the layout, creates
	 * the search input fragment unless this is a restricted URL launch, and looks up the results
	 * fragment from the layout.
	 */
	private void setupFragments() {
		// figure out if this is a single fragment view (phone mode)
		// or a dual fragment view (tablet mode)
		FragmentManager fm = getSupportFragmentManager();
		// One transaction is committed at the end, whether or not the input fragment was added to
		// it.
		FragmentTransaction ft = fm.beginTransaction();
		
		ViewGroup container = (ViewGroup)findViewById(R.id.search_input_container);
		
		AppConfiguration config = AppConfiguration.getInstance(getApplication());
		restrictedMode = config.hasFeature(Feature.RESTRICTED_URL_LAUNCH_MODE);
		
		// In a restricted URL launch, no search input fragment is created and searchInputFragment
		// stays null; indicateSearchInProgress and cancelSearchInProgress check for that case.
		if (restrictedMode && isUriViewingMode) {
			// hide the search input fragment and don't set any listeners
			if (container != null) {
				container.setVisibility(View.GONE);
			}
		} else {
			// restrictedMode is false, and/or isUriViewingMode is false
			searchInputFragment = SearchInputFragment.newInstance();
			// onAttach is called directly so the fragment has this activity before it is either
			// added to the container or shown as a dialog.
			searchInputFragment.onAttach(SearchActivity.this);
			// Search requests from the fragment enter doSearch through this callback, using the
			// flags in the map it passes.
			searchInputFragment.setSearchCallback(new doSearchCallback());
			
			if (container == null) {
				// single fragment display (phone mode)
				singleFragmentDisplay = true;
				// In phone mode the fragment is not added here; switchToSearchInputFragment shows
				// it as a dialog on demand.
				searchInputFragment.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_SearchInputDialogFragment);
				searchInputFragment.setShowsDialog(true);
			} else {
				// dual fragment display (tablet mode)
				singleFragmentDisplay = false;
				// In tablet mode the fragment is embedded in the container and stays visible, so
				// showSearchPopover does nothing.
				searchInputFragment.setShowsDialog(false);
				searchInputFragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
				
				// Add it to the container
				ft.add(R.id.search_input_container, searchInputFragment, "SearchInputFragment"); 
			}
			
			// The fragment instance is kept across configuration changes.
			searchInputFragment.setRetainInstance(true);
		}
		
		// Now the results fragment
		resultsFragment = (SearchResultsFragment)fm.findFragmentById(R.id.searchResults);
		
		// The commit happens even when nothing was added, for example in restricted URL mode.
		ft.commit();
	}
	
	/**
	 * onStart runs again after every stop, so this flag keeps the header and footer from being
	 * added to the list a second time.
	 */
	private boolean isSearchHeaderInitialized = false;
	
	@Override
	protected void onStart() {
		super.onStart();
		
		/*
		 * Header and footer views are added to the list before
		 * setListAdapter is called.
		 */
		
		if (!isSearchHeaderInitialized) {
			isSearchHeaderInitialized = true;
			// Header and footer are added before any adapter is set on the list.
			getExpandableListView().addHeaderView(headerView);
			getExpandableListView().addFooterView(nextDaysButton);
		}
		
		AppConfiguration config = AppConfiguration.getInstance(getApplication());
		// The GROUP_BY_EXAM feature is pushed into ExamGroupingUtil on every start, before any
		// grouping of results happens.
		ExamGroupingUtil.setGroupByExam(config.hasFeature(Feature.GROUP_BY_EXAM));
	}

	/**
	 * Set only by checkForUriViewingModeAction and never cleared. It switches initialize to
	 * performUriLaunch, hides search UI in restricted mode, and makes Back and Home open the
	 * return URL.
	 */
	private boolean isUriViewingMode;
	private Uri viewModeUri;
	private boolean isImageViewerUri;
	/**
	 * SeriesInstanceUID from an image viewer or series list URL; null makes launchImageViewerUri
	 * open the first series of the study.
	 */
	private String seriesInstanceUIDToLaunch;
	/**
	 * Set from the URL's title parameter; when non-null it keeps the default results title from
	 * replacing it and is passed on to the image viewer.
	 */
	private String customTitle;
	
	/**
	 * Only an ACTION_VIEW intent turns on URL mode, and its data URI is kept for all later URL
	 * handling; intents with other actions leave the state unchanged.
	 */
	private void checkForUriViewingModeAction(Intent intent) {
		if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
			isUriViewingMode = true;
			viewModeUri = intent.getData();
		}
	}
	
	/**
	 * Gets the shared connection; without one, and outside URL mode, the activity closes. With
	 * one, it deletes cached reports, then either starts the URL launch or runs the startup
	 * workflow once.
	 */
	public void initialize() {
		ServerConnection serverConnection = ResMDApplication.getCurrentServerConnection();
		// Reuses the app-wide connection when there is one, so a URL launch inside an existing
		// session keeps that session's server when it matches the URL.
		if (serverConnection == null && isUriViewingMode) {
			// a URL launch brings its own server: performUriLaunch connects to it
			serverConnection = new ServerConnection((ResMDApplication) getApplication());
			ResMDApplication.setCurrentServerConnection(serverConnection);
		}
		if(serverConnection == null) {
			finish();
		}
		else {
			// Reports cached by an earlier session are deleted on every initialize, before any new
			// report can be downloaded.
			serverConnection.deleteAllCachedReports();
			
			if(seriesThumbnailQueue == null) {
				seriesThumbnailQueue = new SeriesThumbnailQueue(handler, getBaseContext());
			}
				
			if (isUriViewingMode) {
				// A URL launch reconnects on every initialize call, while the normal workflow is
				// guarded by workflowExecuted.
				performUriLaunch(serverConnection);
			} else if (!workflowExecuted) {
				workflowExecuted = true;
				executeWorkflow();
			}
			
		}
	}
	
	/**
	 * Points the shared connection at the URL's server, installs an executor whose authentication
	 * listener first tries URL or stored credentials and then LoginActivity, connects, and on a
	 * compatible server loads the repository list before processViewModeUri runs.
	 */
	private void performUriLaunch(ServerConnection serverConnection) {
		// check for true uri viewing mode
		String host = viewModeUri.getHost();
		
		// "https" ends with "s" and gives true, while "http" gives false; any other scheme is
		// judged by the same last letter.
		boolean useSSL = viewModeUri.getScheme().endsWith("s"); //the scheme is http or https
		
		// android.net.Uri returns -1 when the URL has no explicit port, and that -1 is compared
		// with the stored server's port and passed to a new Server as is.
		int port = viewModeUri.getPort();
				
		// Credentials count as known only when both username and password are present in the URL.
		String userName = viewModeUri.getQueryParameter("username");
		String password = viewModeUri.getQueryParameter("password");
		String title = viewModeUri.getQueryParameter("title");
		
		if (!StringUtil.isNullOrEmpty(title)) {
			setTitle(title);
			customTitle = title;
		}
		
		// do we have known credentials?
		boolean knownCredentials = false;
		if (userName != null && password != null) {
			serverConnection.setCredentials(userName, password);
			knownCredentials = true;
		}
		
		// The current server is kept only if host, port and SSL all match the URL; then
		// credentials already held by the connection also count as known.
		if (serverConnection.getServer() != null) {
			if (!(serverConnection.getServer().getHostName().equals(host)
					&& (serverConnection.getServer().getPort() == port)
					&& (serverConnection.getServer().isUseSSL() == useSSL))) {
				
				// The server's display name is the first label of the host: "alpha.beta.gamma"
				// gives "alpha". Cookies are cleared so the previous server's session does not
				// carry over to the new one.
				Server tempServer = new Server(host.split("\\.")[0], host, port, useSSL, false);
				serverConnection.setServer(tempServer, true);
				if (serverConnection.getCookieStore() != null) {
					serverConnection.clearCookies();
				}
			} else if (!(serverConnection.getUserName() == null || serverConnection.getPassword() == null)) {
				knownCredentials = true;
			}
		} else {
			Server tempServer = new Server(host.split("\\.")[0], host, port, useSSL, false);
			serverConnection.setServer(tempServer, true);
			if (serverConnection.getCookieStore() != null) {
				serverConnection.clearCookies();
			}
		}

		// Copied into a final local so the anonymous listener below can read it.
		final boolean knownCredentialsParameter = knownCredentials;
		HttpThreadPoolExecutor newExecutor = new HttpThreadPoolExecutor(serverConnection.getServer(),
				new AuthenticationListener() {

					// The first challenge retries with the known credentials; any later challenge,
					// or any challenge when none are known, opens LoginActivity, whose result
					// onActivityResult passes to the executor's authenticate.
					boolean triedKnownCredentials = false;

					@Override
					public void credentialsRequired(HttpThreadPoolExecutor executor, Server server) {
						if (knownCredentialsParameter && !triedKnownCredentials) {
							triedKnownCredentials = true;
							serverConnection.getExecutor().authenticate(
									serverConnection.getUserName(),
									serverConnection.getPassword());
						} else {
							Intent intent = new Intent(SearchActivity.this, LoginActivity.class);
							intent.putExtra("login_title", server.getDisplayName());
							startActivityForResult(intent, ResMDConstants.ACTIVITY_RESULT_CODE_LOGIN);
						}
					}
				});
		serverConnection.setExecutor(newExecutor);
		
		// Counted progress; each of the connect task's two callbacks dismisses it once.
		showProgressDialog(getResources().getString(R.string.connecting_to_server, serverConnection.getServer().getDisplayName()));
		HttpAsyncTask<Boolean> connectTask = new HttpAsyncTask<Boolean>(serverConnection.getExecutor(), serverConnection.connectToServer(serverConnection.getServer())) {

			@Override
			protected void onFailure(Throwable ex) {
				dismissProgressDialog();
				((ResMDApplication) getApplication()).setTimeoutEnabled(false);

				// Looks for the first error whose cause is a non-null Exception: an
				// SSLPeerUnverifiedException cause shows the SSL dialog, which finishes on OK, and
				// any other cause shows the connection-failed dialog, whose result finishes the
				// activity. Only when no such cause exists does default handling run and the
				// activity finish at once.
				if(ex instanceof MultipleExecutionException) {
					/* Try to inspect the exception for a more precise error display. */
					MultipleExecutionException mex = (MultipleExecutionException) ex;
					for(Throwable e : mex.getErrors()) {
						Throwable cause = e.getCause();
						if(cause != null && e.getCause() instanceof Exception) {
							if(cause!=null && cause instanceof SSLPeerUnverifiedException) {
								showDialog(ResMDConstants.DIALOG_ID_SERVER_SSL_DISABLED);
								return;
							}
							
							if (cause != null) {
								ServerListActivity.displayConnectionFailedDialog(SearchActivity.this, serverConnection.getServer(), cause, ServerListActivity.REQUEST_CODE_CONNECTION_FAILED);
								return;
							}
						}
					}
				}

				super.onFailure(ex);
				finish();
			}

			@Override
			protected void onSuccess(Boolean value) {
				dismissProgressDialog();
				Boolean compatible = null;
				VersionCompatibility versionCompatibility = serverConnection.getVersionCompatibility();
				VersionCompatibility.CompatibilityResult result = versionCompatibility.checkClientServerCompatibility(serverConnection.getServer());
				// A null compatibility result is treated the same as INCOMPATIBLE.
				compatible = (result == null || result == VersionCompatibility.CompatibilityResult.INCOMPATIBLE) ? false : true;
				
				if(!compatible) {
					// The dialog is shown, but the code below still continues when the
					// DISABLE_COMPATIBILITY_CHECK feature is on.
					showDialog(ResMDConstants.DIALOG_ID_SERVER_NOT_COMPATIBLE);
				}
				
				AppConfiguration config = AppConfiguration.getInstance(getBaseContext());
				if(compatible || config.hasFeature(AppConfiguration.Feature.DISABLE_COMPATIBILITY_CHECK)) {
				
					// Runs only on a compatible server or with the check disabled; otherwise the
					// URL query never starts and the incompatibility dialog decides what happens
					// next.
					HttpAsyncTask<RepositoryList> repositoryListLoad = new HttpAsyncTask<RepositoryList>(serverConnection.getExecutor(), serverConnection.loadRepositoryList()) {
						@Override
						protected void onSuccess(RepositoryList value) {
							
							//merge existing repolist with those just loaded:
							ServerPreferences serverPreferences = ServerPreferencesFactory.get(SearchActivity.this, serverConnection.getServer());
							// A repository list the user already saved is merged with the one just
							// loaded; with none saved, the server's list is stored as is.
							RepositoryList userRepositoryList = serverPreferences.getRepositoryList();
							if (userRepositoryList == null) {
								serverPreferences.setRepositoryList(value);
							} else {
								serverPreferences.setRepositoryList(userRepositoryList.merge(value));
							}
							
							// The URL query runs only after the repository list has loaded; on a
							// load failure this task uses HttpAsyncTask's default onFailure, and
							// no query happens.
							processViewModeUri();
						}
					};
					
					// uriLaunchTask always points at the stage in flight, the connect task and
					// then this load, so onDestroy cancels whichever one is still running.
					uriLaunchTask = repositoryListLoad;
					repositoryListLoad.execute();
				}
			}
		};
		uriLaunchTask = connectTask;
		connectTask.execute();
		
	}
	
	/**
	 * Turns the launch URL's query string into DICOM query parameters and starts a study query if
	 * the path names a study list, image viewer or series list and the required parameters are
	 * present; otherwise it shows the access-denied dialog, or does nothing if the path matches
	 * none of them.
	 */
	protected void processViewModeUri() {
		if(isUriViewingMode) {
			String path = viewModeUri.getPath();
			
			URI uri = null;
			try {
				// java.net.URI is needed for URLEncodedUtils.parse; a syntax error is only logged
				// and no query runs.
				uri = new URI(viewModeUri.toString());
			} catch (URISyntaxException e) {
				Log.e(TAG, "Unexpected URISyntaxException", e);
			}
			
			if (uri != null) {
				// Parsed with a null charset.
				List<NameValuePair> parameters = URLEncodedUtils.parse(uri, (String) null);
				Map<String, String> parameterMap = new HashMap<String, String>();

				for (NameValuePair pair : parameters) {
					// username and password are left out of the map so they are not sent as query
					// parameters; for repeated names the last value wins because each one
					// overwrites the previous entry.
					if (!pair.getName().equals("username") && !pair.getName().equals("password")) {
						parameterMap.put(pair.getName(), pair.getValue());
					}
				}

				if (path.contains(STUDYLIST)) {
					if (validateURLLaunchToStudyList(parameterMap)) {
						// Arguments: not a recent query, check for unbounded search, isUnbounded
						// true only for an empty map (validation has already ensured at least one
						// parameter), and expand the first result.
						performQuery(parameterMap, false, true, parameterMap.isEmpty(), true);
					} else {
						showDialog(ResMDConstants.DIALOG_ID_ACCESS_DENIED);
					}
				} else if (path.contains(IMAGEVIEWER) || path.contains(SERIESLIST)) {
					if (validateURLLaunchToImageViewerOrSeriesList(parameterMap)) {
						// Only an "imageviewer" path opens a series by itself once the results are
						// shown; a "serieslist" path only lists them.
						isImageViewerUri = path.contains(IMAGEVIEWER);
						if (parameterMap.containsKey("SeriesInstanceUID")) {
							seriesInstanceUIDToLaunch = parameterMap.get("SeriesInstanceUID");
						}
						performQuery(parameterMap, false, true, parameterMap.isEmpty(), true);
					} else {
						showDialog(ResMDConstants.DIALOG_ID_ACCESS_DENIED);
					}
				}
			}
		}
	}

	/**
	 * Accepts a study list launch when at least one of the seven listed keys has a non-empty
	 * value; other parameters are allowed but do not count.
	 */
	private boolean validateURLLaunchToStudyList(Map<String, String> urlParameterMap) {
		// valid url must have at least one parameter that passes a null and empty string check
		return (
				mapContainsValidKeyValuePair(urlParameterMap, "AccessionNumber")	||	// AccessionNumber=120
				mapContainsValidKeyValuePair(urlParameterMap, "PatientName")		||	// uses Wildcard* pattern matching
				mapContainsValidKeyValuePair(urlParameterMap, "PatientID")			||	// PatientID=PT-0320
				mapContainsValidKeyValuePair(urlParameterMap, "StudyInstanceUID")	||	// StudyInstanceUID=1234
				mapContainsValidKeyValuePair(urlParameterMap, "StudyDate")			||	// StudyDate=20110131
				mapContainsValidKeyValuePair(urlParameterMap, "StudyDescription")	||	// StudyDescription=DEX ANALYSIS (uses Wildcard* pattern matching)
				mapContainsValidKeyValuePair(urlParameterMap, "ReferringPhysician")		// uses Wildcard* pattern matching
				);
	}
	
	/**
	 * Image viewer and series list launches need a non-empty StudyInstanceUID or AccessionNumber.
	 */
	private boolean validateURLLaunchToImageViewerOrSeriesList(Map<String, String> urlParameterMap) {
		// valid url must have at least one parameter that passes a null and empty string check
		return (
				mapContainsValidKeyValuePair(urlParameterMap, "StudyInstanceUID")	||	// StudyInstanceUID=1234
				mapContainsValidKeyValuePair(urlParameterMap, "AccessionNumber")		// AccessionNumber=120
				);
	}
	
	/*
	 * Checks that the map contains the key with a non-null, non-empty value.
	 */
	private boolean mapContainsValidKeyValuePair(Map<String, String> parameterMap, String key)  {
		return (parameterMap.containsKey(key) && !StringUtil.isNullOrEmpty(parameterMap.get(key)));
	}
	
	/**
	 * Called through the adapter's callback once a study's series are available; opens the series
	 * matching seriesInstanceUIDToLaunch, or the first series when none was requested, and opens
	 * nothing when there is no match.
	 */
	protected void launchImageViewerUri(Study study) {
		// display the requested series, or the first one if none was requested
		if (isImageViewerUri) {
			List<Series> seriesList = seriesMap.get(study);
			Series seriesToDisplay = null;
			
			for (Series series : seriesList) {
				if (seriesInstanceUIDToLaunch == null || series.getSeriesInstanceUID().equals(seriesInstanceUIDToLaunch)) {
					seriesToDisplay = series;
					break;
				}
			}
			
			if (seriesToDisplay != null) {
				DisplaySeriesInfo info = new DisplaySeriesInfo(seriesToDisplay, null);
				displaySeries(info);
			}
		}
	}

	private void setRecentStudiesNextDays(SharedPreferences sharedPreferences) {
		// Reads the number of days a recent studies query covers and
		// updates the text of the next days button.
		try {
			// The preference is stored as a string; an unparsable value gives 1, which shows the
			// singular "next day" text.
			recentStudyDays = Integer.parseInt(sharedPreferences.getString("recent_study_days", Integer.toString(1)));
		} catch (NumberFormatException e) {
			recentStudyDays = 1;
		}
		
		if(recentStudyDays==1) {
			nextDaysButton.setText(getResources().getString(R.string.search_load_next_day));
		}
		else {
			String prompt = getResources().getString(R.string.search_load_next_n_days);
			// The count fills the format string's placeholder; for example, a value of 7 formats
			// the plural resource with 7.
			prompt = String.format(prompt, recentStudyDays);
			nextDaysButton.setText(prompt);
		}
		
	}

	/**
	 * Execute the workflow
	 */
	private void executeWorkflow() {
		// The "show_recent_studies" preference defaults to false, so a fresh install opens the
		// search input instead of querying.
		final boolean showRecentStudies = preferences.getBoolean("show_recent_studies", false);

		if (showRecentStudies) {
			showRecentStudies();
		} else {
			showSearchPopover();
		}
	}

	/**
	 * Scrolls the Expandable list view back to the top.
	 */
	@SuppressWarnings("unused")
	private void scrollToTop() {
		ExpandableListView listView = getExpandableListView();
		listView.clearAnimation();
		listView.setSelection(0);
		listView.invalidate();
	}

	/**
	 * Re-reads the day count and resets nextDaysIterations to 1 so the window starts again at
	 * today, then runs a recent query that replaces the current results.
	 */
	private void showRecentStudies() {
		try {
			recentStudyDays = Integer.parseInt(preferences.getString("recent_study_days", Integer.toString(1)));
		} catch (NumberFormatException e) {
			recentStudyDays = 1;
		}
		
		nextDaysIterations = 1;
		doSearch(true, true);
	}

	// Menu Methods
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.search_menu, menu);

		AppConfiguration config = AppConfiguration.getInstance(getApplication());
		boolean restrictedMode = config.hasFeature(Feature.RESTRICTED_URL_LAUNCH_MODE);
		
		MenuItem searchItem = menu.findItem(R.id.menu_item_search);
		MenuItem recentStudiesItem = menu.findItem(R.id.menu_item_recent_studies);
		
		// In a restricted URL launch, both search entries are hidden because there is no search
		// input fragment to show.
		if (isUriViewingMode && restrictedMode) {
			searchItem.setVisible(false);
			recentStudiesItem.setVisible(false);
		}

		// In tablet mode the input fragment is always on screen, so the search item would have
		// nothing to open.
		if (!singleFragmentDisplay) {
			// no search button in the menu in two-fragment mode
			searchItem.setVisible(false);
		}
		
		if(config.hasFeature(Feature.GROUP_BY_EXAM)) {
			MenuItem recentStudiesMenu = menu.findItem(R.id.menu_item_recent_studies);
			// With exam grouping on, only the menu label changes; the action is still
			// showRecentStudies.
			recentStudiesMenu.setTitle(R.string.search_recent_exams);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		int itemId = item.getItemId();
		
		if (itemId == R.id.menu_item_search) {
			showSearchPopover();
		}
		else if (itemId == R.id.menu_item_recent_studies) {
			Log.d(TAG, "Recent studies selected.");
			showRecentStudies();
		}
		else if (itemId == R.id.menu_item_settings) {
			Log.d(TAG, "Settings selected.");
			Intent settingsActivity = new Intent(getBaseContext(), SettingsActivity.class);
			startActivity(settingsActivity);
		}
		else if(itemId == R.id.menu_item_help) {
			Log.d(TAG, "Help selected.");
			
			Intent intent = new Intent(this, HelpActivity.class);
			
			startActivityForResult(intent, ResMDConstants.ACTIVITY_RESULT_HELP_ACTIVITY);
			
	        this.overridePendingTransition(R.anim.grow_from_bottom, 0);
		}
		else if(itemId==android.R.id.home) {
			// Respond to the action bar's Up/Home button
			Log.d(TAG, "Home Handled");
			
			// In URL mode, Home first opens the return URL if a valid one was given; the activity
			// finishes either way.
			if (isUriViewingMode) {
				Log.d(TAG, "Home: UriViewingMode");
				
				handleReturnUrl();
			}
			
			finish();
		}
		else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * 
	 * @param isRecentStudiesQuery
	 *            always true for recent studies query. when false will perform
	 *            search based on selected search parameters from the user.
	 * @param checkUnbounded
	 *            When true will check is search is "unbounded", and if so prompt
	 *            the user for confirmation first.
	 */
	public void doSearch(final boolean isRecentStudiesQuery, boolean checkUnbounded) {
		// Recent queries take their dates from calculateRecentStudiesSearchParameters, which also
		// advances queryStartDateMillis; other queries take whatever the search input fragment
		// holds.
		SearchParameters searchParameters;
		if (isRecentStudiesQuery) {
			searchParameters = calculateRecentStudiesSearchParameters();
		} else {
			searchParameters = searchInputFragment.calculateSearchParameters();
		}

		performQuery(searchParameters, isRecentStudiesQuery, checkUnbounded, false);
	}

	/**
	 * Flattens SearchParameters into the DICOM parameter map and its unbounded flag; results are
	 * not expanded for these searches.
	 */
	private void performQuery(SearchParameters searchParameters, final boolean isRecentStudiesQuery, boolean checkUnbounded, boolean expandResults) {
		Map<String, String> queryParams = searchParameters.getDicomQueryParameters();
		performQuery(queryParams, isRecentStudiesQuery, checkUnbounded, searchParameters.isUnbounded(), expandResults);
	}

	/**
	 * Shared by searches and URL launches. It either prompts about an unbounded search without
	 * querying, or shows progress and runs the study query, then replaces or appends the results,
	 * sorts them and displays them.
	 */
	private void performQuery(Map<String, String> queryParameters, final boolean isRecentStudiesQuery, boolean checkUnbounded, boolean isUnbounded, boolean expandResults) {
		// Capture the iteration count and start date at the time the query is issued.
		final int iterations = nextDaysIterations;
		final long startDateMillis = queryStartDateMillis;
		// Also sets the title and the footer's visibility as a side effect, so those change before
		// the query completes.
		final String progressStr = getProgressString(isRecentStudiesQuery);
		studyListIsRecentStudies = isRecentStudiesQuery;
		ServerConnection connection = ResMDApplication.getCurrentServerConnection();

		// The prompt's callback re-enters doSearch with the flags it supplies; no query is sent
		// from this call.
		if (checkUnbounded && (isUnbounded)) {
			ResmdDialogUtil.promptForUnboundedSearch(this, new doSearchCallback());
		} else {
			indicateSearchInProgress(progressStr);
			HttpAsyncTask<List<Study>> task = new HttpAsyncTask<List<Study>>(connection.getExecutor(), connection.loadStudyList(queryParameters)) {

				@Override
				public void onSuccess(List<Study> value) {
					// A null result changes nothing in the list; only the progress indicator is
					// cleared.
					if(value != null) {
						if(value.size()==0) {
							// An empty first recent window, or an empty search, replaces the list
							// so the empty view appears. An empty later window keeps the list and
							// shows a toast. Example: 3-day windows, and the second click returns
							// nothing; the toast appears, iterations still advance, and the next
							// click looks three days further back.
							if (!isRecentStudiesQuery || iterations <= 1) {
								replaceResults(value);
							} else {
								if (isRecentStudiesQuery && iterations > 1) {
									Toast.makeText(getApplication(), R.string.search_results_empty, Toast.LENGTH_SHORT).show();
								}
							}
						}
						else {
							if(isRecentStudiesQuery && iterations > 1) {
								// Later recent windows are appended so the list grows backwards in
								// time.
								appendResults(value);
							} else {
								replaceResults(value);
							}
							// Recent lists sort by date, searches by patient name; no change
							// notification is needed because displayResults builds a new adapter
							// right after.
							sortStudies(isRecentStudiesQuery ? SortOrder.DATE : SortOrder.PATIENT_NAME, false);
						}
						
						if(isRecentStudiesQuery) {
							nextDaysIterations++;
							// Moves the window only on success, using the start date captured when
							// this query was built.
							previousStartDateMillis = startDateMillis;
						}
	
						// Runs before cancelSearchInProgress, so the adapter receives the progress
						// dialog while it is still showing.
						displayResults(expandResults);
					}
					cancelSearchInProgress();
					studyQueryTask = null;
				}

				@Override
				public void onFailure(Throwable ex) {
					// Failure clears progress and the task reference, then shows a generic toast;
					// the results already on screen stay.
					cancelSearchInProgress();
					studyQueryTask = null;
					Toast.makeText(getApplication(), R.string.query_error_generic, Toast.LENGTH_SHORT).show();
					super.onFailure(ex);
				}
			};

			studyQueryTask = task;
			task.execute();
		}

	}

	/**
	 * Returns the progress message for the query type. As side effects, it sets the title (kept
	 * for searches when customTitle is set) and shows or hides the next-days footer.
	 */
	private String getProgressString(boolean isRecentStudiesQuery) {
		String progressStr;
		AppConfiguration config = AppConfiguration.getInstance(getBaseContext());
		
		if (isRecentStudiesQuery) {
			
			if (config.hasFeature(Feature.GROUP_BY_EXAM)) {
				setTitle(R.string.search_recent_exams);
				progressStr = getResources().getString(R.string.search_query_for_recent_exams);
			} else {
				setTitle(R.string.search_recent_studies);
				progressStr = getResources().getString(R.string.search_query_for_recent_studies);
			}
			nextDaysButton.setVisibility(View.VISIBLE);
		} else {
			if(customTitle==null) {
				setTitle(R.string.search_results);
			}
			if (config.hasFeature(Feature.GROUP_BY_EXAM)) {
				progressStr = getResources().getString(R.string.search_query_for_exams);
			}
			else {
				progressStr = getResources().getString(R.string.search_query_for_studies);
			}
			nextDaysButton.setVisibility(View.GONE);
		}
		return progressStr;
	}

	private void indicateSearchInProgress(String progressStr) {
		
		// Only the embedded tablet fragment has a search button to disable; a phone dialog is
		// dismissed when results are displayed.
		if (!singleFragmentDisplay && searchInputFragment != null) {
			searchInputFragment.setSearchButtonEnabled(false);
		}
		
		showProgressDialog(progressStr);
	}

	private void cancelSearchInProgress() {
		dismissProgressDialog();
		
		if (!singleFragmentDisplay && searchInputFragment != null) {
			searchInputFragment.setSearchButtonEnabled(true);
		}
	}
	
	/**
	 * Every call adds one to the count, even when the dialog already exists; the matching
	 * dismissProgressDialog call removes it again.
	 */
	private void showProgressDialog(String message) {
		progressDialogCount.incrementAndGet();
		if(progressDialog==null) {
			// Empty title, indeterminate and cancelable, with this activity as cancel listener, so
			// cancelling the dialog runs onCancel and stops the query and PDF tasks.
			progressDialog = ProgressDialog.show(SearchActivity.this, "", message, true, true, SearchActivity.this);
		    progressDialog.setOnKeyListener(new OnKeyListener() {

			    /*
			     * Trap the Menu and Search keys so they don't cancel the progress dialog.
			     */	    	
            	@Override
            	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            		// Returning true for SEARCH and MENU consumes those keys in the dialog; any
            		// other key, including Back, is handled normally and can cancel it.
            		boolean handled = false;
            		switch(keyCode) {
            		case KeyEvent.KEYCODE_SEARCH:
            			/* fallthrough */
            		case KeyEvent.KEYCODE_MENU:
            			handled = true;
            			break;
            		}
            		return handled;
            	}
            });
		}
		else {
			// An existing dialog only gets the new message and is shown again.
			progressDialog.setMessage(message);
			progressDialog.show();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		
		// The search key is consumed in URL mode as well, but it opens the search input only
		// outside URL mode.
		if(keyCode == KeyEvent.KEYCODE_SEARCH) {
			if(!isUriViewingMode) {
				showSearchPopover();
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK && isUriViewingMode) {
			// In URL mode, Back opens the return URL when one is valid and finishes in all cases;
			// outside URL mode Back falls through to the default handling.
			handleReturnUrl();
			finish();
		}
		else {
			handled = super.onKeyUp(keyCode, event);
		}

		return handled;
	}


	/**
	 * Reset the timeout--we've had some user activity.
	 * 
	 * @see android.app.Activity#onUserInteraction()
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		
		ResMDApplication application = (ResMDApplication) getApplication();
		// Forwards each user interaction to the application's inactivity timer.
		application.onUserInteraction();
	}
	
	// Recent studies methods
	/**
	 * Returns the search parameters with the start and end dates of the next
	 * recent studies query.
	 * 
	 * @return the recent studies search parameters
	 */
	private SearchParameters calculateRecentStudiesSearchParameters() {

		// Builds an explicit date range for the next recent window and records its start in
		// queryStartDateMillis for the success callback to keep.
		SearchParameters parameters = new SearchParameters();

		// The window includes both end days, so N days means going back N-1 days from the end
		// date.
		int daysBack = (recentStudyDays - 1);

		Calendar queryEndDate = Calendar.getInstance();

		// Example with 3 days and today D: the first window is D-2 to D; the second ends at
		// (D-2)-1 = D-3 and starts at D-5. The time of day from the original Calendar.getInstance
		// carries through.
		if (nextDaysIterations == 1){
			// first search we go back from today
		} else {
			// we will go back from the previous search startdate (-1 a day)
			queryEndDate.setTimeInMillis(previousStartDateMillis);
			queryEndDate.add(Calendar.DAY_OF_MONTH, -1);
			
		}
			
		Calendar queryStartDate = Calendar.getInstance();
		queryStartDate.setTimeInMillis(queryEndDate.getTimeInMillis());
		// The start is a separate Calendar copied from the end, so moving it back does not change
		// the end date passed below.
		queryStartDate.add(Calendar.DAY_OF_MONTH, (daysBack * -1));

		// save our start date for iteration once the query succeeds
		queryStartDateMillis = queryStartDate.getTimeInMillis();
		
		parameters.setUserDefinedDateRange(true);
		parameters.setStartDate(queryStartDate);
		parameters.setEndDate(queryEndDate);

		return parameters;
	}
	
	// Results
	
	protected void replaceResults(List<Study> value) {
		AppConfiguration config = AppConfiguration.getInstance(getApplication());
		boolean groupByExam = config.hasFeature(Feature.GROUP_BY_EXAM);
		
		if(groupByExam) {
			// With exam grouping, the query's studies are regrouped into Exam entries before
			// anything else sees them.
			results = ExamGroupingUtil.groupStudiesByExam(value);
		} else {
			results = value;
		}
	}

	protected void appendResults(List<Study> value) {
		AppConfiguration config = AppConfiguration.getInstance(getApplication());
		boolean groupByExam = config.hasFeature(Feature.GROUP_BY_EXAM);
		
		if(value != null) {
			if(groupByExam) {
				// Existing exams are split back into their studies and regrouped together with the
				// new ones, so studies from an older window can join exams already listed.
				List<Study> flattenedList = new ArrayList<Study>();
				for (Study study : results) {
					if (study instanceof Exam) {
						// flatten out exams when appending new results to regroup them
						flattenedList.addAll(((Exam) study).getStudiesInExam());
					} else {
						flattenedList.add(study);
					}
				}
				
				flattenedList.addAll(value);

				results = ExamGroupingUtil.groupStudiesByExam(flattenedList);

			} else {
				// Without grouping, the new studies are added to the existing results list object
				// in place.
				results.addAll(value);
			} 
		}
	}

	/**
	 * A new adapter is built for each display. It shares the results list, seriesMap and current
	 * progress dialog by reference, and calls back into this activity to open series, launch URL
	 * viewers and show or clear progress.
	 */
	private QueryDisplayAdapter getQueryDisplayAdapter() {
		QueryDisplayAdapter queryDisplayAdapter = new QueryDisplayAdapter(this);
		AppConfiguration config = AppConfiguration.getInstance(getApplicationContext());
		queryDisplayAdapter.setConfig(config);
		queryDisplayAdapter.setResults(results);
		queryDisplayAdapter.setSeriesMap(seriesMap);
		queryDisplayAdapter.setShowThumbnails(showThumbnails);
		queryDisplayAdapter.setProgressDialog(progressDialog);
		
		queryDisplayAdapter.setResultsFragment(resultsFragment);
		
		// The adapter calls this when a study's series are ready; launchImageViewerUri acts only
		// when the launch URL was an image viewer URL.
		queryDisplayAdapter.setLaunchImageViewerUriCallback(new ResmdCallBack<Study>(){

			@Override
			public void execute(Study study) {
				launchImageViewerUri(study);
				
			}});
		
		queryDisplayAdapter.setIndicateSearchInProgressCallback(new ResmdCallBack<String>() {
			
			@Override
			public void execute(String progressStr) {
				indicateSearchInProgress(progressStr);
			}
		});
		
		queryDisplayAdapter.setOpenSeriesCallback(new ResmdCallBack<DisplaySeriesInfo>() {

			@Override
			public void execute(DisplaySeriesInfo info) {
				openSeries(info);
			}
		});
		
		queryDisplayAdapter.setCancelSearchInProgressCallback(new ResmdCallBack<Object>() {
			
			@Override
			public void execute(Object param) {
				cancelSearchInProgress();
			}
		});
		
		return queryDisplayAdapter;
	}
	
	
	protected void displayResults(boolean expandFirstStudy) {
		// On phones, the input dialog is dismissed so the results list shows.
		if(singleFragmentDisplay) {
			// on a phone, we switch the view
			switchToSearchResultsFragment();
		}
		
		QueryDisplayAdapter adapter = getQueryDisplayAdapter();
        // The thumbnail queue is pointed at the new adapter so loaded thumbnails update the rows
        // on screen.
        if(seriesThumbnailQueue!=null) {
        	seriesThumbnailQueue.setAdapter(adapter);
        } else {
        	Log.w(TAG, "Series thumbnail queue is null");
        }
				
		setListAdapter(adapter);
		
		adapter.notifyDataSetChanged();
		
		// if we have no results, show the empty results view
		if (results == null || results.size() == 0) {
			// With no results, the header switches to the empty-results child and the list divider
			// is stored and removed.
			headerView.setDisplayedChild(headerView.indexOfChild(headerView.findViewById(R.id.search_results_empty)));
			divider = getExpandableListView().getDivider();
	    	getExpandableListView().setDivider(null); // don't display the divider for the empty view
		}
		else {
			// With results, the header shows the sort controls and the list scrolls back to its
			// first row.
			headerView.setDisplayedChild(headerView.indexOfChild(headerView.findViewById(R.id.search_sort)));
			// scroll to the top (off the search input view)
			getExpandableListView().setSelectionFromTop(0,0);
			
			// if the divider was previously removed for the empty view, put it back
			if(divider!=null) {
				getExpandableListView().setDivider(divider);
			}
		}
		
		// expand first group
		if (expandFirstStudy) {
			// The first group expands only when there is one; URL launches pass true so their
			// single match opens.
			if (getExpandableListAdapter().getGroupCount() > 0) {
				getExpandableListView().expandGroup(0);
			}
		}
	}
	
	/**
	 * Sorts results in place with the order's comparator and syncs the radio group to that order.
	 * Because the adapter shares the same list, notifyChange only needs to refresh it.
	 */
	protected void sortStudies(SortOrder sortOrder, boolean notifyChange) {
		if (results != null) {
			if(sortRadioGroup.getCheckedRadioButtonId() != sortOrder.getRadioButtonId()) {
				// The listener is detached while checking so that a programmatic change does not
				// call sortStudies again through onCheckedChanged.
				sortRadioGroup.setOnCheckedChangeListener(null);
				sortRadioGroup.check(sortOrder.getRadioButtonId());
				sortRadioGroup.setOnCheckedChangeListener(sortRadioGroupOnCheckedChangeListener);
			}
		
			Collections.sort(results, sortOrder.getComparator());
			
			if(notifyChange) {
				// Only valid after displayResults has set a QueryDisplayAdapter, which is how the
				// radio listener's calls reach this point.
				QueryDisplayAdapter adapter = (QueryDisplayAdapter) getExpandableListAdapter();
				adapter.notifyDataSetChanged();
			}
		}
		
	}
	
	/**
	 * Series has been selected for viewing. Opens the series or report unless
	 * one is already being opened.
	 * 
	 * @param dsi
	 *            Information about the series to open.
	 */
	protected void openSeries(final DisplaySeriesInfo dsi) {

		ServerConnection connection = ResMDApplication.getCurrentServerConnection();

		// Opens nothing while another open is in progress or when the connection has no server;
		// displaySeries clears the flag in its finally block.
		if (!openingSeriesOrReport) {
			if (connection.getServer() != null) {

				openingSeriesOrReport = true;

				displaySeries(dsi);
			}
		}
	}

	/**
	 * Finds the series list in seriesMap that contains the selected series and returns the first
	 * one found, or null. Matching uses SeriesInstanceUID plus AccessionNumber when
	 * ACCESSION_IN_METADATA is on, otherwise SeriesInstanceUID plus StudyInstanceUID.
	 */
	private List<Series> getSeriesListFromSeriesMap(Series selectedSeries) {
		// look in the seriesMap for the list containing the selected series
		
		for (List<Series> seriesList : seriesMap.values()) {
			for (Series series : seriesList) {
				// check for nullity before doing compares
				if (AppConfiguration.getInstance(getApplicationContext()).hasFeature(Feature.ACCESSION_IN_METADATA)) {
					// Entries with a null UID or accession number never match, so the equals calls
					// are made only on non-null values.
					if ((series.getSeriesInstanceUID() != null && series.getAccessionNumber() != null)
							&& (series.getSeriesInstanceUID().equals(selectedSeries.getSeriesInstanceUID())
							&& series.getAccessionNumber().equals(selectedSeries.getAccessionNumber()))) {

						// the series lists in the seriesMap are the ones we
						// want to send to series list.
						return seriesList;
					}
				} else {
					if ((series.getSeriesInstanceUID() != null && series.getStudyInstanceUID() != null)
							&& ( series.getSeriesInstanceUID().equals(selectedSeries.getSeriesInstanceUID())
							&& series.getStudyInstanceUID().equals(selectedSeries.getStudyInstanceUID()))) {

						// the series lists in the seriesMap are the ones we
						// want to send to series list.
						return seriesList;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Call the Series Viewer activity to display the series.
	 * 
	 * @param dsi
	 *            Information about the series to display.
	 */
	private void displaySeries(DisplaySeriesInfo dsi) {
		// Sends the selected series to the right viewer: encapsulated PDF instances are downloaded
		// and opened externally, URL and text reports open their own activities, and other series
		// start the image viewer with the search context, or the load-failed dialog appears when
		// the series list cannot be found.
		ServerConnection connection = ResMDApplication.getCurrentServerConnection();		
		
		Series series = dsi.getSeries();
		
		try {
			Series currentSeries = series;
			if (currentSeries.isEncapsulatedPdf() && currentSeries instanceof Instance) {
				// download and cache the encapsulated PDF then launch it
				Toast.makeText(getApplication(), R.string.report_downloading, Toast.LENGTH_LONG).show();
				
				ServerConnection serverConnection = ResMDApplication.getCurrentServerConnection();
				// The connection caches the report for this instance on disk; the task's Uri
				// result signals that the file is ready.
				HttpCallable<Uri> callable = serverConnection.cacheReport(getApplication(), (Instance)currentSeries);
				
				HttpAsyncTask<Uri> task = new HttpAsyncTask<Uri>(serverConnection.getExecutor(), callable) {
					/*
					 * Here, the URL for the PDF report cached on disk has been loaded
					 * and is ready for display by a PDF viewer.
					 */
					@Override
					protected void onSuccess(Uri value) {
						// The viewer opens a content URI named from the SOP Instance UID plus
						// ".pdf"; for example, UID "1.2.3" gives "1.2.3.pdf". The returned Uri is
						// used only to delete the cached file when no app can open a PDF.
						if(value!=null) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							// Intent.FLAG_ACTIVITY_NEW_TASK starts the external PDF viewer in its
							// own task.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							String filePath = ((Instance) currentSeries).getSopInstanceUID() + ".pdf";
							Uri uri = Uri.withAppendedPath(SecureFileContentProvider.CONTENT_URI, filePath);
							intent.setData(uri);
							
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException ex) {
								Toast.makeText(getApplication(), R.string.report_launch_failed, Toast.LENGTH_LONG).show();
								ResMDApplication.getCurrentServerConnection().deleteCachedReport(value);
							}
						}
					}
				};
				// Kept so cancelNetworkTasks can cancel the download if the activity pauses or the
				// progress dialog is cancelled.
				pdfDownloadTask = task;
				
				task.execute();
			} else if (series instanceof URLReport) {
				URLReport report = (URLReport) currentSeries;
				Intent intent = new Intent(getBaseContext(), WebViewReportActivity.class);
				intent.putExtra("WebViewReportTitle", DicomUtilities.formatNameString(report.getPatientName()));
				// The report URL goes to WebViewReportActivity as its external string form, with
				// the formatted patient name as title.
				intent.putExtra("WebViewReportUrl", report.getReportURL().toExternalForm());

				try {
					startActivityForResult(intent, ResMDConstants.ACTIVITY_RESULT_WEBVIEW_REPORT);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(getApplication(), R.string.report_launch_failed, Toast.LENGTH_LONG).show();
				}
			} else if (series instanceof TextReport) {
				TextReport textReport = (TextReport) currentSeries;

				Intent intent = new Intent(getBaseContext(), TextReportActivity.class);
				intent.putExtra("TextReportTitle", DicomUtilities.formatNameString(textReport.getPatientName()));
				// The report text is passed in full as an intent extra.
				intent.putExtra("TextReportContent", textReport.getReportContent());

				try {
					startActivityForResult(intent, ResMDConstants.ACTIVITY_RESULT_TEXT_REPORT);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(getApplication(), R.string.report_launch_failed, Toast.LENGTH_LONG).show();
				}
			} else {
				Intent intent = new Intent(getBaseContext(), ResMDActivity.class);

				// test studies are opened in full screen bench test mode
				AppConfiguration config = AppConfiguration.getInstance(getApplicationContext());
				// Opens in full-screen bench test mode only when the TEST_MODE_AVAILABLE feature
				// is on and the study UID starts with the fixed prefix.
				if (config.hasFeature(Feature.TEST_MODE_AVAILABLE) && series.getStudyInstanceUID().startsWith(TEST_STUDY_UID_PREFIX)) {
					// display in "Test Mode"
					intent.putExtra("IsFullScreenMode", true);
					intent.putExtra("IsBenchTestMode", true);
				}

				
				intent.putExtra("AccessionNumber", series.getAccessionNumber());
				intent.putExtra("PatientID", series.getPatientID());
				intent.putExtra("StudyInstanceUID", series.getStudyInstanceUID());
				intent.putExtra("SeriesInstanceUID", series.getSeriesInstanceUID());
				intent.putExtra("UniqueHashForStudy", series.getIdentifierKey());
				intent.putExtra("SeriesDescription", series.getSeriesDescription());
				intent.putExtra("RepositoryName", series.getRepositoryName());
				intent.putExtra("PatientName", series.getPatientName());
				// Tells the viewer it is in a restricted URL launch, in which case this activity
				// never created a search input.
				intent.putExtra("RestrictedURImode", restrictedMode && isUriViewingMode);

				HashSet<String> koReferencedInstances = dsi.getKOReferencedInstances();
				if (koReferencedInstances != null && !koReferencedInstances.isEmpty()) {
					ArrayList<String> refList = new ArrayList<String>(koReferencedInstances);
					// KO-referenced instance UIDs are sent only when there are some; the set is
					// copied to a list for the extra.
					intent.putStringArrayListExtra("KOReferenceInstanceList", refList);
				}

				if (results != null) {
					ArrayList<Study> studyArrayList = new ArrayList<Study>(results);

					// Lists longer than MAX_SEARCH_RESULTS are cut to their first
					// MAX_SEARCH_RESULTS studies, and SearchResultsTruncated tells the viewer.
					if (studyArrayList.size() > ResMDConstants.MAX_SEARCH_RESULTS) {
						ArrayList<Study> studySubList = new ArrayList<Study>(studyArrayList.subList(0, ResMDConstants.MAX_SEARCH_RESULTS));
						intent.putExtra("SearchResultsTruncated", true);
						intent.putParcelableArrayListExtra("StudyList", studySubList);
					} else {
						intent.putExtra("SearchResultsTruncated", false);
						intent.putParcelableArrayListExtra("StudyList", studyArrayList);
					}

					intent.putExtra("RecentStudiesList", studyListIsRecentStudies);
				}

				// Looked up after the study extras; the result decides below whether the viewer
				// starts at all.
				List<Series> seriesList = getSeriesListFromSeriesMap(currentSeries);
				if (seriesList != null) {
					ArrayList<Series> seriesArrayList = new ArrayList<Series>(seriesList);
					intent.putParcelableArrayListExtra("SeriesList", seriesArrayList);
				}

				Server server = connection.getServer();
				intent.putExtra("ServerHost", server.getHostName());
				intent.putExtra("ServerPort", server.getPort());

				if (server.getDisplayName() != null) {
					intent.putExtra("ServerDisplayName", server.getDisplayName());
				} else {
					// An empty string stands in for a missing display name, so the extra is
					// present in every case.
					intent.putExtra("ServerDisplayName", "");
				}
				
				if (server.isUseSSL()) {
					intent.putExtra("Scheme", "https");
				} else {
					intent.putExtra("Scheme", "http");
				}

				// The connection's current username and password go to the viewer as intent
				// extras.
				intent.putExtra("Username", connection.getUserName());
				intent.putExtra("Password", connection.getPassword());
				
				intent.putExtra("AppName", server.getAppName());
				if (customTitle != null) {
					intent.putExtra("CustomTitle", customTitle);
				}
				intent.putExtra("ProtocolVersion", server.getProtocol());
				intent.putExtra("CollaborationAllowed", server.getCollaborationAllowed());

				// Without a series list, the load-failed dialog (id 15) is shown and the viewer is
				// not started.
				if (seriesList != null) {
					startActivityForResult(intent, ResMDConstants.ACTIVITY_RESULT_IMAGE_VIEWING);
				} else {
					// dialog 15: load failed
					showDialog(15);
				}
			}
		} finally {
			// Runs on every path, including the PDF path before its download finishes, so the
			// guard lasts only for this synchronous call.
			openingSeriesOrReport = false;
		}
	}

	// Activity Life Cycle Methods

	/*
	 * Cancel all in-flight network tasks when the activity is stopped, such that the output of any of these
	 * tasks which completes afterwards is discarded.
	 */
	@Override
	protected void onStop() {
		// Clears the progress indicator and cancels the query and PDF tasks, so results arriving
		// after the stop are dropped.
		cancelTask();
		super.onStop();
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause Executing");
		
		// Cleared here as well so a series can be opened after returning to this screen.
		openingSeriesOrReport = false;
		seriesThumbnailQueue.onPause();
		// Removed here and added back in onResume, so the thumbnail queue gets scroll events only
		// while the activity is in the foreground.
		getExpandableListView().setOnScrollListener(null);

		cancelNetworkTasks();

		// Pairs with registerReceiver in onResume; the inactivity warning is received only while
		// the activity is resumed.
		unregisterReceiver(timeoutWarningBroadcastReceiver);

		// the call to the super should be the last thing in the onpause
		// don't execute pauses after this!

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The list is reached through the results fragment, which must already have its list view
		// when the activity resumes.
		getExpandableListView().setOnScrollListener(this);

		/*
		 * Re-register the inactivity warning broadcast receiver.
		 */
		registerReceiver(timeoutWarningBroadcastReceiver, new IntentFilter("com.jalnetia.resmd.intent.action.INACTIVITY_WARNING"));
	}

	/**
	 * Handle return values from the launched activities.
	 * 
	 * @param requestCode
	 *            The request code of the activity that was launched previously.
	 * @param resultCode
	 *            The return code of the activity.
	 * @param data
	 *            The data returned by the activity; holds the credentials for a login result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == ResMDConstants.ACTIVITY_RESULT_IMAGE_VIEWING) {
			// returned from the image viewer
			Log.d(TAG, "Returned from image viewing.");
			
			// After an image viewer URL launch, a valid return URL closes this activity; otherwise
			// the flag is cleared so later viewer sessions do not try again.
			if (isImageViewerUri) {
				if (handleReturnUrl()) {
					// we have a uri to return to so finish
					this.finish();
				} else {
					// flip the flag so we don't accidentally return to the uri
					isImageViewerUri = false;
				}
			}
			
			// The viewer's result code picks a dialog explaining why the session ended;
			// RESULT_CLOSE_ALL closes this activity as well.
			switch (resultCode) {
				case ResMDActivity.RESULT_SESSION_ENDED:
					// server closing connection due to timeout
					showDialog(ResMDConstants.DIALOG_ID_SESSION_TERMINATED);
					break;
				case ResMDActivity.RESULT_SERVER_ERROR:
					// server closing connection due to server error
					showDialog(ResMDConstants.DIALOG_ID_SESSION_FAILED);
					break;
				case ResMDActivity.RESULT_CONNECTION_LOST:
					// imaging connection lost
					showDialog(ResMDConstants.DIALOG_ID_SESSION_STALLED);
					break;
				case ResMDActivity.RESULT_CLOSE_ALL:
					// close all activities
					finish();
					break;
				default:
					break;
			}
		}
		else if (requestCode == ResMDConstants.ACTIVITY_RESULT_CODE_LOGIN) {
			// returned from the login activity
			Log.d(TAG, "LoginActivity Results Recieved.");
			if (resultCode == RESULT_OK) {
				// The login result carries the entered credentials, which are stored on the
				// connection and passed to the executor's authenticate.
				String userName = data.getStringExtra("username");
				String password = data.getStringExtra("password");
				ResMDApplication.getCurrentServerConnection().setCredentials(userName, password);
				ResMDApplication.getCurrentServerConnection().getExecutor().authenticate(userName, password);
			} else if (resultCode == RESULT_CANCELED) {
				// Cancelling the login closes the activity, since it cannot continue without
				// authenticating.
				finish();
			}

		} else if (requestCode == ServerListActivity.REQUEST_CODE_CONNECTION_FAILED) {
			// returned from the connection failed dialog
			finish();
		} else {
			// Request codes not handled above go to the superclass.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		
		// Closing the queue ends thumbnail loading; the null check covers an initialize that never
		// recreated it.
		if (seriesThumbnailQueue != null) {
			seriesThumbnailQueue.close();
			seriesThumbnailQueue = null;
		} else {
			Log.w(TAG, "Series thumbnail queue was null in onDestroy");
		}

		cancelNetworkTasks();
		if (uriLaunchTask != null) {
			// Cancels the URL launch's connect or repository-list stage if it is still running.
			uriLaunchTask.cancel();
		}
		
		ServerConnection connection = ResMDApplication.getCurrentServerConnection();
		
		if (connection != null) {
			// In URL mode the shared connection stays open; otherwise leaving the search screen
			// disconnects it.
			if (!isUriViewingMode) {
				connection.disconnect();
			}
		}
		
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/*
	 * Show the search pop over.
	 */
	private void showSearchPopover() {
		
		// Tablet mode has no popover to show because the input fragment is embedded.
		if (singleFragmentDisplay) {
			// in dual fragment mode, the search input fragment is always visible
			switchToSearchInputFragment();
		}
	}

	/*
	 * Listener handler for when any of the shared preferences are changed.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		/*
		 * Only interested in the preference key changes which the activity is aware of.
		 */
		if (sharedPreferences == preferences) {
			// A changed day count updates recentStudyDays and the footer text; windows already
			// loaded are not requeried.
			if (key.equals("recent_study_days")) {
				setRecentStudiesNextDays(sharedPreferences);
			}
			if (key.equals("show_thumbnails")) {
				AppConfiguration config = AppConfiguration.getInstance(getBaseContext());
				// Adapters built from now on get the new flag; invalidateViews redraws the rows on
				// screen.
				showThumbnails =  preferences.getBoolean("show_thumbnails", config.isShowingThumbnailsByDefault());
				ExpandableListView listView = getExpandableListView();
				listView.invalidateViews();
			}
		}
	}

	/**
	 * Create the dialog.
	 * 
	 * @param id The identifier of the dialog to display.
	 * @return The created dialog.
	 * 
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs are created by id on the first showDialog call; the date pickers are refreshed
		// each time they appear in onPrepareDialog.
		Dialog dialog = null;
		switch (id) {
			case ResMDConstants.DIALOG_ID_UNBOUNDED_WARNING:
				// unbounded search warning
				dialog = ResmdDialogUtil.createUnboundedWarningDialog(this, new doSearchCallback());
	
				break;
			case ResMDConstants.DIALOG_ID_UNBOUNDED_NOT_PERMITTED:
				// unbounded search not permitted
				dialog = ResmdDialogUtil.createUnboundedNotPermittedDialog(this);
				break;
			case ResMDConstants.DIALOG_ID_SESSION_FAILED:
				/* fall through */
			case ResMDConstants.DIALOG_ID_SESSION_TERMINATED:
				dialog = createServerClosingConnectionDialog(id);
				break;
			case ResMDConstants.DIALOG_ID_SESSION_STALLED:
				dialog = createSessionStalledDialog();
				break;
	
			case ResMDConstants.DIALOG_ID_START_DATE_PICKER:
				// start date picker
				dialog = ResmdDialogUtil.getDatePickerDialog(this, this.searchInputFragment.getStartDate(), this.searchInputFragment.getStartDateSetListener());
				break;
			
			case ResMDConstants.DIALOG_ID_END_DATE_PICKER:
				// end date picker
				dialog = ResmdDialogUtil.getDatePickerDialog(this, this.searchInputFragment.getEndDate(), this.searchInputFragment.getEndDateSetListener());
				break;
			
			case ResMDConstants.DIALOG_ID_SERVER_NOT_COMPATIBLE:
				dialog = createNotCompatibleDialog();
				break;
			case ResMDConstants.DIALOG_ID_SERVER_SSL_DISABLED:
				dialog = createServerSSLDisabledDialog();
				break;
			case ResMDConstants.DIALOG_ID_SESSION_INACTIVE:
				dialog = createSessionInactiveDialog();
				break;
			
			// The load-failed dialog that displaySeries requests when no series list is found.
			case 15:
				dialog = ResmdDialogUtil.createLoadFailedDialog(this);
				break;
			case ResMDConstants.DIALOG_ID_ACCESS_DENIED:
				// The access-denied dialog clears the connection's credentials and finishes
				// through stopActivityCallback.
				dialog = ResmdDialogUtil.createAccessDeniedDialog(this, new stopActivityCallback());
				break;
			default:
				break;
		}
	
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case ResMDConstants.DIALOG_ID_START_DATE_PICKER: {
			DatePickerDialog datePickerDialog = (DatePickerDialog) dialog;
			Calendar startDate = this.searchInputFragment.getStartDate();
			// Updates the cached picker to the fragment's current start date each time it opens,
			// instead of the date it was created with.
			datePickerDialog.updateDate(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH));

			break;
		}
		case ResMDConstants.DIALOG_ID_END_DATE_PICKER: {
			DatePickerDialog datePickerDialog = (DatePickerDialog) dialog;
			Calendar endDate = this.searchInputFragment.getEndDate();
			datePickerDialog.updateDate(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH));
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * This dialog shown when the session has been inactive.
	 * 
	 * @return The new dialog, ready to display.
	 */
	private Dialog createSessionInactiveDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.warning_dialog_title);
		builder.setMessage(R.string.warning_session_inactive);
		// Not cancelable, so the user must press OK, which resets the inactivity timeout.
		builder.setCancelable(false);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				((ResMDApplication)getApplication()).resetTimeout();
			}
		});

		return builder.create();
	}
	
	
	private Dialog createServerClosingConnectionDialog(int dialogID) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.server_closing_connection_dialog_title);
		
		// SESSION_TERMINATED and SESSION_FAILED share this builder; any other id gets only a
		// title.
		switch (dialogID) {
		case ResMDConstants.DIALOG_ID_SESSION_TERMINATED:
			builder.setMessage(R.string.server_closing_connection_dialog_message_timeout);
			break;

		case ResMDConstants.DIALOG_ID_SESSION_FAILED:
			builder.setMessage(R.string.server_closing_connection_dialog_message_server_error);
			break;

		default:
			break;
		}

		builder.setPositiveButton(R.string.ok, null);
		return builder.create();
	}
	
	/**
	 * This dialog is shown when a server connection breaks down.
	 * 
	 * @return The new dialog, ready to display.
	 */
	private Dialog createSessionStalledDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.imaging_connection_lost_dialog_title);
		builder.setMessage(R.string.imaging_connection_lost_dialog_message);

		builder.setPositiveButton(R.string.ok, null);
		return builder.create();
	}

	private Dialog createServerSSLDisabledDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.connection_failed);
		builder.setMessage(R.string.error_server_ssl_disabled);
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The SSL-disabled dialog closes the activity on OK, since the URL launch cannot
				// connect.
				finish();
			}
		});
		
		return builder.create();
	}

	private Dialog createNotCompatibleDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.versioning_incompatible_server_title);
		builder.setMessage(R.string.versioning_incompatible_server);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// close the activity unless the compatibility check is disabled
				AppConfiguration config = AppConfiguration.getInstance(getBaseContext());
				// With the compatibility check disabled, OK only dismisses the dialog and the
				// repository load started earlier continues.
				if(!config.hasFeature(Feature.DISABLE_COMPATIBILITY_CHECK)) {
					finish();
				}
			}
		});

		return builder.create();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if(seriesThumbnailQueue!=null) {
			// The thumbnail queue uses the visible range to decide which thumbnails to load.
			seriesThumbnailQueue.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int newScrollState) {
		scrollState = newScrollState;
		if(seriesThumbnailQueue!=null) {
			seriesThumbnailQueue.onScrollStateChanged(view, scrollState);
		}
	}

	private void dismissProgressDialog() {
		// Example: two shows bring the count to 2. The first dismiss leaves 1 and keeps the
		// dialog; the second reaches 0 and dismisses it. An unmatched extra dismiss gives -1,
		// which is reset to 0.
		final int dialogCount = progressDialogCount.decrementAndGet();

		if(dialogCount <= 0 && progressDialog!=null) {
			// Dismisses only a dialog that still has a window and is showing, but the reference is
			// dropped in either case.
			if(progressDialog.getWindow()!=null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			progressDialog = null;
		}

		if(dialogCount < 0) {
			progressDialogCount.set(0);
		}
	}
	
	/**
	 * Shared by onStop and the progress dialog's cancel: clears progress and re-enables search,
	 * then cancels the query and PDF tasks.
	 */
	private void cancelTask() {
	    cancelSearchInProgress();
		cancelNetworkTasks();
	}
	
	/**
	 * Called when the progress dialog is cancelled, or when the Activity is ending.
	 */
	private void cancelNetworkTasks() {

		// The URL launch task is not cancelled here; only onDestroy cancels it.
		if (studyQueryTask != null) {
			studyQueryTask.cancel();
			studyQueryTask = null;
		}

		if (pdfDownloadTask != null) {
			pdfDownloadTask.cancel();
			pdfDownloadTask = null;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the progress dialog stops the query and PDF tasks that it was tracking.
		cancelTask();
	}
	
	private boolean handleReturnUrl() {
		// Reads the returnUrl parameter from the launch URL and opens it with a VIEW intent only
		// when URLUtil accepts it; returns whether it did.
		String returnUrlString = viewModeUri.getQueryParameter("returnUrl");
		
		Log.d(TAG, "handleReturnUrl: " + returnUrlString);
		
		boolean handled = false;
		
		if (returnUrlString != null && URLUtil.isValidUrl(returnUrlString)) {
			// the url has a valid scheme, so we can pass it to android
			// to handle it
			Log.d(TAG, "Launching VIEW intent");
			
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(returnUrlString));
			startActivity(intent);
			
			handled = true;
		} 
		
		return handled;
	}


	/**
	 * The list, its adapter and its view all belong to the results fragment, which setupFragments
	 * found in the layout.
	 */
	private void setListAdapter(QueryDisplayAdapter adapter) {
		resultsFragment.setListAdapter(adapter);
	}
	
	private ExpandableListAdapter getExpandableListAdapter() {
		return resultsFragment.getExpandableListAdapter();
	}

	private ExpandableListView getExpandableListView() {
		return resultsFragment.getExpandableListView();
	}
	
	private void switchToSearchResultsFragment() {
		// Dismisses the phone dialog only when it is visible.
		if (searchInputFragment.isVisible()) {
			searchInputFragment.dismiss();
		}
	}
	
	private void switchToSearchInputFragment() {
		// Shows the input fragment as a dialog; setupFragments gives it that style only in phone
		// mode.
		searchInputFragment.show(getSupportFragmentManager(), "SearchInputFragment");
	}

	//****************************************************//
	//			BroadcastReceivers
	//****************************************************//

	/*
	 * The broadcast receiver for the InactivityWarning event. The receiver shows the session inactive dialog.
	 */
	private final BroadcastReceiver timeoutWarningBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Shows the inactivity warning only for the action this receiver was registered for in
			// onResume.
			if ("com.jalnetia.resmd.intent.action.INACTIVITY_WARNING".equals(intent.getAction())) {

				/*
				 * Show the session inactive dialog.
				 */
				showDialog(ResMDConstants.DIALOG_ID_SESSION_INACTIVE);
			}
		}
	};
	
	
	//****************************************************//
	//			OnCheckedChangeListeners
	//****************************************************//
	
	
	private final OnCheckedChangeListener sortRadioGroupOnCheckedChangeListener = new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// The checked radio button is mapped back to a SortOrder, and the list is re-sorted
			// and refreshed.
			SortOrder sortOrder = SortOrder.valueForRadioButtonId(checkedId);
			
			Log.d(TAG, String.format("Sort by %s", sortOrder));
			sortStudies(sortOrder, true);
		}
	};
	
	//****************************************************//
	//			CallBacks
	//****************************************************//
	
	private class stopActivityCallback implements ResmdCallBack<Object> {

		@Override
		public void execute(Object param) {
			// Clears the shared connection's stored credentials before closing the activity.
			ServerConnection serverConnection = ResMDApplication.getCurrentServerConnection();			
			serverConnection.clearCredentials();
			finish();
			
		}
		
	}
	private class doSearchCallback implements ResmdCallBack<Map<String, Boolean>> { 
	
		@Override
		public void execute(Map<String, Boolean> param) {
			
			// The map must hold both boolean keys; their values are unboxed straight into
			// doSearch's parameters.
			doSearch(param.get("isRecentStudiesQuery"), param.get("checkUnbounded"));
		}
	}
}
