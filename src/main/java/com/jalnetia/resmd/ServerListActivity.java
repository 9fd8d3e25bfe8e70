/*
 * Shows the servers saved in the ORMLite database in a list, sometimes followed by a header and
 * demo servers fetched over HTTP, and lets the user add, edit, delete, mark as default and connect
 * to them. A connection runs on one HttpThreadPoolExecutor per server: connectToServer publishes a
 * new ServerConnection through ResMDApplication and runs the connect task behind a progress
 * dialog. It then checks client/server version compatibility and either shows a warning dialog or
 * loads the repository list and opens SearchActivity. When the executor asks for credentials, demo
 * credentials are used directly, or LoginActivity is started and its result is fed back through
 * authenticate. The serverListInvalid flag links onStart, the settings result and the demo fetch
 * so the list reloads only when needed, and a static timeout flag set by a broadcast skips the
 * next auto-connect.
 */
package com.jalnetia.resmd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalnetia.resmd.AppConfiguration.Feature;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.DemoServer;
import com.jalnetia.resmd.model.DemoServerList;
import com.jalnetia.resmd.model.RepositoryList;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.model.ServerPreferences;
import com.jalnetia.resmd.model.ServerPreferencesFactory;
import com.jalnetia.resmd.model.SqlDataHelper;
import com.jalnetia.resmd.model.VersionCompatibility;
import com.jalnetia.resmd.model.VersionCompatibility.CompatibilityResult;
import com.jalnetia.resmd.model.WorklistDataSource;
import com.jalnetia.resmd.net.AuthenticationListener;
import com.jalnetia.resmd.net.HttpAsyncTask;
import com.jalnetia.resmd.net.HttpCallable;
import com.jalnetia.resmd.net.HttpThreadPoolExecutor;
import com.jalnetia.resmd.net.MultipleExecutionException;
import com.jalnetia.util.Log;
import com.jalnetia.util.concurrent.TimeUnit;
import com.jalnetia.widget.AlertActivity;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

import calrinor.util.StringUtil;

/**
 * Allows a user to view, add, edit and delete servers.
 */
public class ServerListActivity extends SherlockActivity implements DialogInterface.OnCancelListener, AuthenticationListener {

	private static final String TAG = "ServerListActivity";
	// The key used to store saved dialogs.  It is removed on restore so saved dialogs are not recreated.
	private static final String ANDROID_SAVED_DIALOGS = "android:savedDialogs";
	/**
	 * Request code given to displayConnectionFailedDialog when this activity starts the failure
	 * alert; onActivityResult takes no action when it comes back.
	 */
	public final static int REQUEST_CODE_CONNECTION_FAILED = 99;
	
	/** Selected Server for editing */
	private Server selectedServer;

	// Progress spinner for connecting to the server
	private ProgressDialog progressDialog;

	// The task used to connect to the server
	protected HttpAsyncTask<?> connectTask;

	// The Http thread pool executor
	private HttpThreadPoolExecutor httpExecutor;

	// ORMLite database helper
	private SqlDataHelper helper;

	// used for timeout checking
	static boolean hasTimedOut = false;

	// dialogs
	protected static final int CREATE_SERVER = 0;
	/** Edit an existing server */
	protected static final int EDIT_SERVER = 1;
	/** Client/server version not compatible */
	protected static final int SERVER_NOT_COMPATIBILE = 2;
	/** Server older than client */
	protected static final int SERVER_OLDER_WARNING = 3;
	/** Client older than server */
	protected static final int CLIENT_OLDER_WARNING = 4;
	/** Session timed out warning */
	protected static final int TIMEOUT_WARNING = 5;
	
	// context menu options
	protected static final int CONTEXTMENU_SETDEFAULTITEM = 0;
	protected static final int CONTEXTMENU_DELETEITEM = 1;
	protected static final int CONTEXTMENU_EDITITEM = 2;
	
	// activity request codes
	protected static final int REQUEST_CODE_SEARCH = 1;
	protected static final int REQUEST_CODE_LOGIN = 2;
	protected static final int REQUEST_CODE_SETTINGS = 3;

	// Server adapter
	private ArrayAdapter<Object> adapter;
	// List of servers and section headers
	private List<Object> servers;

	// The handler used for passing messages to the UI thread
	private Handler handler;
	
	/**
	 * Starts true so the first onStart loads the list. It is cleared after a database load or a
	 * successful demo fetch, and set again when the demo fetch fails or is cancelled or when
	 * settings return, so the next onStart or the settings handler reloads.
	 */
	boolean serverListInvalid = true;
	
	/**
	 * The demo-server fetch in flight, if any. loadDemoModeServers cancels a previous one before
	 * starting another, and the task clears this field itself when it succeeds, fails or is
	 * cancelled.
	 */
	private HttpAsyncTask<DemoServerList> demoServerTask;
	
	/**
	 * Sets up the server list and auto connects to the default server if needed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.server_list);
		// Created on the UI thread; the connect task's callbacks post their showDialog calls
		// through it.
		handler = new Handler();

		setTitle(R.string.server_list);
		ListView serverList = (ListView) findViewById(android.R.id.list);
		// Holds both Server rows and String section headers. The adapter is backed directly by
		// this list, so code that changes it must call notifyDataSetChanged afterwards.
		servers = new ArrayList<Object>();
		adapter = new ServerListAdapter(this, R.layout.server_list_items, R.id.toptext, servers);
		serverList.setAdapter(adapter);
		TextView emptyServerListView = (TextView) findViewById(R.id.empty_server_list);
		// The empty view appears in place of the list whenever the adapter has no items.
		serverList.setEmptyView(emptyServerListView );
		// Item ids here are the CONTEXTMENU_* constants that onContextItemSelected switches on.
		// Edit and set-default share order 1, and delete sorts last with order 2.
		serverList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				
				/*
				 * (non-Javadoc) Show the context menu for delete, edit, etc
				 * 
				 * @seeandroid.view.View.OnCreateContextMenuListener#
				 * onCreateContextMenu(android.view.ContextMenu, android.view.View,
				 * android.view.ContextMenu.ContextMenuInfo)
				 */
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					// setup the context menu
					menu.setHeaderTitle(R.string.server_options);
					// add menu item for editing the configuration
					menu.add(0, CONTEXTMENU_EDITITEM, 1, R.string.server_edit);
					// add menu item for setting the default Server
					menu.add(0, CONTEXTMENU_SETDEFAULTITEM, 1, R.string.server_edit_default_server);
					// add menu for deleting the configuration
					menu.add(0, CONTEXTMENU_DELETEITEM, 2, R.string.server_delete);
				}
		});
		
		// Only server rows reach this cast: the adapter reports header rows as disabled, and
		// ListView does not deliver clicks for disabled rows.
		serverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View convertView, int position, long id) {
				// we have selected a server
				Server server = (Server) adapterView.getItemAtPosition(position);

				// connect to the server
				connectToServer(server);
			}
		});
		
		// Returning true consumes the long press, so no context menu opens for header rows or demo
		// servers. Returning false lets the ListView open the context menu registered above, so
		// only saved servers can be edited, deleted or made default.
		serverList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long row) {
				boolean consumeTheLongClick = true;
				Object item = adapterView.getItemAtPosition(position);
				if (item instanceof String) {
					// Do nothing, but return so the default context menu is not shown.
				} else if (item instanceof Server) {
					Server server = (Server) item;
					if (server.isDemoServer()) {
						// Do nothing, but return so the default context menu is not shown.
					} else {
						consumeTheLongClick = false;
					}
				} else {
					consumeTheLongClick = false;
				}
				return consumeTheLongClick;
			}
		});
		
		// Registered here and unregistered in onDestroy, so timeouts are noticed for the whole
		// life of the activity, not only while it is visible.
		registerReceiver(timeoutBroadcastReceiver, new IntentFilter("com.jalnetia.resmd.intent.action.INACTIVITY_TIMEOUT"));
		
		// Auto-connect runs once per creation; the list itself is loaded later, in onStart.
		initialize();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Each case matches a request code this activity passed to startActivityForResult.
		switch (requestCode) {
		case REQUEST_CODE_LOGIN:
			// LoginActivity returns the entered credentials as extras, and they go to the executor
			// of the connection that asked for them.
			if (resultCode == SherlockActivity.RESULT_OK) {
				// We have success!
				String username = intent.getStringExtra("username");
				String password = intent.getStringExtra("password");
				authenticate(username,password);
			} else if (resultCode == SherlockActivity.RESULT_CANCELED) {
				// We have cancelled..
				if(connectTask != null) {
					// Cancelling the login abandons the attempt: the pending connect task is
					// cancelled, and the executor is dropped so the next connectToServer builds a
					// new one.
					connectTask.cancel();
					connectTask = null;
				}
				// Shutdown the HttpExecutor; it is remade on the next connection.
				shutDownExecutor();
			}
			break;
		case REQUEST_CODE_CONNECTION_FAILED:
			
			break;
		// Settings may have toggled demo servers, so the list is marked invalid and reloaded
		// immediately.
		case REQUEST_CODE_SETTINGS: {
			// Force the server list to be updated, refresh the demo mode list if necessary.
			serverListInvalid = true;
			updateServerList();
			
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Stores the credentials on the current ServerConnection and asks its executor to
	 * authenticate. It does nothing when no connection is current, for example after a failed or
	 * cancelled attempt cleared it.
	 */
	private void authenticate(String username, String password) {
		ServerConnection serverConnection = ResMDApplication.getCurrentServerConnection();
		if (serverConnection != null) {
			serverConnection.setCredentials(username, password);
			serverConnection.getExecutor().authenticate(username, password);
		}
	}

	/**
	 * Called by the executor, which gets this activity as its listener in connectToServer. Demo
	 * servers carry their own username and password, so when both are present the login screen is
	 * skipped. Otherwise LoginActivity shows the server's display name, and its result comes back
	 * under REQUEST_CODE_LOGIN.
	 */
	@Override
	public void credentialsRequired(HttpThreadPoolExecutor executor, Server server) {
		if (server.getDemoUsername() != null && server.getDemoPassword() != null) {
			this.authenticate(server.getDemoUsername(), server.getDemoPassword());
		} else {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("login_title", server.getDisplayName());
			startActivityForResult(intent, REQUEST_CODE_LOGIN);
		}
	}
	
	// checks to see if we should auto connect to the default server
	// does not auto connect if asked not to or after an inactivity timeout
	private void autoConnectIfNeeded() {
		// check if we have timed out
		if (hasTimedOut) {
			// The flag is static, so it outlives the activity instance that saw the broadcast.
			// Resetting it here means only the first creation after a timeout skips auto-connect.
			Log.d(TAG, "Skipping AutoConnecting");
			// clear the timeout so it won't stop us next time
			hasTimedOut = false;
		} else {
			// get shared preferences
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// prompt for server is true if we should not auto connect
			final boolean promptForServer = preferences.getBoolean("prompt_for_server", false);
			// The preference defaults to false, so auto-connect stays on unless the user chose to
			// be prompted for a server.
			if (promptForServer == false) {
				Log.d(TAG, "AutoConnecting");
				// get the default server
				Server defaultServer = findDefaultServer();
				if (defaultServer != null) {
					// connect to the server
					connectToServer(defaultServer);
				}
			}
		}
	}

	// gets the helper for access to the database
	private SqlDataHelper getHelper() {
		// The shared ORMLite helper is acquired at most once per instance, and onDestroy releases
		// it only when it was acquired, so acquire and release stay paired.
		if (helper == null) {
			helper = OpenHelperManager.getHelper(this, SqlDataHelper.class);
		}
		return helper;
	}

	// finds the default server
	private Server findDefaultServer() {
		// Scans every stored row and returns the first one flagged as default. It returns null
		// when there is no such row, when the table is empty, or when the query fails.
		try {
			// get the server list
			Dao<Server, Integer> serverDao = getHelper().getServerDao();
			List<Server> serversList = serverDao.queryForAll();
			for (Server server : serversList) {
				// select default server
				if (server.isDefaultServer()) {
					return server;
				}
			}

		} catch (SQLException e) {
			Log.w(TAG, "An SQL exception occurred trying to find the default server.");
		}
		// couldn't find a server
		return null;
	}

	// Starts the Activity for the search view
	private void goToSearchActivity() {
		// Now start the repository search activity
		ServerConnection serverConnection = ResMDApplication.getCurrentServerConnection();
		// Does nothing unless a connection is current.
		if (serverConnection !=null) {
			// The repository list is fetched through the connection's executor before the search
			// screen opens.
			new HttpAsyncTask<RepositoryList>(httpExecutor, serverConnection.loadRepositoryList()) {
				@Override
				protected void onSuccess(RepositoryList value) {
					// The user's stored repository list is kept and the server's list is merged
					// into it. The first time, when nothing is stored, the server's list is saved
					// unchanged.
					ServerPreferences serverPreferences = ServerPreferencesFactory.get(ServerListActivity.this, serverConnection.getServer());
					RepositoryList userRepositoryList = serverPreferences.getRepositoryList();
					if (userRepositoryList == null) {
						serverPreferences.setRepositoryList(value);
					} else {
						RepositoryList merged = userRepositoryList.merge(value);
						serverPreferences.setRepositoryList(merged);
					}
					
					final Intent searchIntent = new Intent(getBaseContext(), SearchActivity.class);
					// CLEAR_TOP with SINGLE_TOP brings an existing SearchActivity on the back
					// stack to the front instead of stacking a new one above this list.
					searchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					searchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(searchIntent);
				}
			}.execute();
		}
	}

	// clean up and shut down the executor
	private void shutDownExecutor() {
		// close comes first, then shutdownNow interrupts the workers. The caller is blocked for up
		// to 10 seconds while they stop. Setting the field to null makes connectToServer create a
		// new executor next time.
		if (httpExecutor != null) {
			httpExecutor.close();

			httpExecutor.shutdownNow();
			try {
				httpExecutor.awaitTermination(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			httpExecutor = null;
		}
	}

	private void connectToServer(final Server server) {

		// The executor is kept when it is already bound to the same server by equals, so
		// reconnecting to that server reuses it; a different server gets a new one.
		if (httpExecutor != null) {
			if (!httpExecutor.getServer().equals(server)) {
				shutDownExecutor();
				httpExecutor = new HttpThreadPoolExecutor(server, this);
			}
		} else {
			// Create the HttpExecutor so we can make requests.
			httpExecutor = new HttpThreadPoolExecutor(server, this);
		}

			String connectingToServer = getResources().getString(R.string.connecting_to_server);
			// The dialog is indeterminate and can be cancelled. Back cancels it, and the cancel
			// listener set below then cancels the connect task, whose onCancelled clears the
			// current connection.
			progressDialog = ProgressDialog.show(this, "", String.format(connectingToServer, server.getDisplayName()), true, true, this);
			// Disable inputs
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean consumeEvent = false;
					switch (keyCode) {
					// Disable Menu and Search keys...
					case KeyEvent.KEYCODE_MENU:
					case KeyEvent.KEYCODE_SEARCH:
						consumeEvent = true;
						break;
					}
					return consumeEvent;
				}
			});
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		         public void onCancel(DialogInterface dialog) {
		        	if(connectTask != null) {
		     			connectTask.cancel();
		     			connectTask = null;
		     		}
		         }
		     });
			
		// The new connection is published before connecting because authenticate reads the current
		// connection while credentialsRequired may fire during the attempt.
		final ServerConnection serverConnection = new ServerConnection((ResMDApplication) getApplication());
		ResMDApplication.setCurrentServerConnection(serverConnection);
		serverConnection.setExecutor(httpExecutor);

			connectTask = new HttpAsyncTask<Boolean>(httpExecutor, serverConnection.connectToServer(server)) {

				@Override
				protected void onSuccess(Boolean value) {
					// The task field is cleared first so a later cancel from the dialog or
					// lifecycle does not touch a finished task.
					connectTask = null;
					dismissProgressDialog();
					VersionCompatibility versionCompatibility = serverConnection.getVersionCompatibility();
					// Without version data the method stops here. The progress dialog is gone, but
					// no search screen opens.
					if(versionCompatibility == null) {
						Log.e(TAG, "Client version is not available to compare to the server version.  Connection has been denied.");
						return;
					} else {
						try {
							// This call may throw IllegalArgumentException; the catch below treats
							// that like an incompatible server and disconnects.
							CompatibilityResult compatibility = versionCompatibility.checkClientServerCompatibility(serverConnection.getServer());
							switch (compatibility) {
								// With the DISABLE_COMPATIBILITY_CHECK feature the connection
								// stays current, and the dialog's OK goes on to search. Otherwise
								// it is disconnected and cleared before the dialog shows.
								case INCOMPATIBLE: {
									AppConfiguration config = AppConfiguration.getInstance(getBaseContext());
									if(!config.hasFeature(Feature.DISABLE_COMPATIBILITY_CHECK)) {
										serverConnection.disconnect();
										ResMDApplication.setCurrentServerConnection(null);
									}
									handler.post(new Runnable() {
										public void run() {
											showDialog(SERVER_NOT_COMPATIBILE);
										}
									});
									return;
								}
								// A warning appears only when the server's version differs from
								// the one stored at the last connection. The new version is stored
								// first, so the next connection to the same version skips the
								// dialog and goes straight to search. In the dialog, OK opens
								// search and Cancel stays on the list.
								case COMPATIBLE_OLDER_SERVER:
								case COMPATIBLE_NEWER_SERVER:
									// Only warn if the server version has changed since the last connection
									if(versionCompatibility.checkIfServerVersionChanged(getBaseContext(), serverConnection.getServer())) {
										versionCompatibility.setLastConnectedServerVersion(getBaseContext(), serverConnection.getServer());
										// Notify the user of the login success
										Toast.makeText(getApplicationContext(), R.string.login_success, Toast.LENGTH_SHORT).show();
										final int dialogToShow = compatibility == CompatibilityResult.COMPATIBLE_OLDER_SERVER? SERVER_OLDER_WARNING: CLIENT_OLDER_WARNING;
										handler.post(new Runnable() {
											public void run() {
												showDialog(dialogToShow);
											}
										});
										return;
									}
							}
							// Reached for fully compatible servers and for older or newer servers
							// whose version is unchanged; it records the version for the next
							// comparison.
							versionCompatibility.setLastConnectedServerVersion(getBaseContext(), serverConnection.getServer());
						} catch (IllegalArgumentException e) {
							Log.e(TAG, "Unable to check server compatibility");
							serverConnection.disconnect();
							ResMDApplication.setCurrentServerConnection(null);
							handler.post(new Runnable() {
								public void run() {
									showDialog(SERVER_NOT_COMPATIBILE);
								}
							});
							return;
						}
					}
					
					// Notify the user of the login success
					Toast.makeText(getApplicationContext(), R.string.login_success, Toast.LENGTH_SHORT).show();
					
					// Publishes the connection as current again just before goToSearchActivity,
					// which reads it.
					ResMDApplication.setCurrentServerConnection(serverConnection);
					
					goToSearchActivity();
				}

				@Override
				protected void onFailure(Throwable ex) {
					dismissProgressDialog();
					connectTask = null;
					
					handleConnectionFailure(server, ex);
					
					ResMDApplication.setCurrentServerConnection(null);
				}

				@Override
				protected void onCancelled() {
					dismissProgressDialog();
					connectTask = null;
					// Clear out the cookie state
					serverConnection.clearCookies();
					ResMDApplication.setCurrentServerConnection(null);
				}
			};
			connectTask.execute();
	}

	/**
	 * The failure toast appears in every case. The dialog appears only for a
	 * MultipleExecutionException, and only for its first wrapped ExecutionException, because of
	 * the break. Other error entries and other exception types are only logged.
	 */
	protected void handleConnectionFailure(final Server server, final Throwable ex) {
		Log.e(TAG, "Login Failed", ex);
		// Notify the user of the failure
		Toast.makeText(getApplicationContext(), R.string.login_failed, Toast.LENGTH_SHORT).show();
		if (ex instanceof MultipleExecutionException) {
			List<Throwable> errors = ((MultipleExecutionException)ex).getErrors();
			for (Throwable error : errors) {
				if (error instanceof com.jalnetia.util.concurrent.ExecutionException) {
					Throwable innerException = ((com.jalnetia.util.concurrent.ExecutionException) error).getCause();
					Log.i(TAG, "Handled Execution Exception", innerException);
					displayConnectionFailedDialog(this, server, innerException, REQUEST_CODE_CONNECTION_FAILED);
					break;
				} else {
					Log.e(TAG, "Unexpected Error", error);
				}
			}
		}
	}
	
	public enum ErrorClassification {

		/** Ok. */
		Ok,

		/** Error. */
		Error,

		/** Requires authentication. */
		RequiresAuthentication,
		
		/** An unhandled IOException occurred.   */
		IOException,

		/** SocketTimeoutException */
		SocketTimeoutException,
		
		/** SSL Exception */
		SSLException,
		
		/** An unexpected error occurred. */
		InternalError,

		/** The network is unavailable. */
		NetworkUnavailable,

		/** The request was cancelled by the user. */
		Cancelled;
		
		/**
		 * Looks up a localized message in resources. It returns null for Ok,
		 * RequiresAuthentication and any constant with no case, such as Cancelled, so callers must
		 * handle null.
		 */
		public String getMessage(Context context) {
			String message = null;
	        switch(this) {
	        case Ok: break;
	        case Error: {
	        	message = context.getResources().getString(R.string.query_error_generic);
	        	break;
	        }
	        case InternalError: {
	        	 message = context.getResources().getString(R.string.query_error_internal_error);
	        	 break;
	        }
	        case IOException:{
	        	 message = context.getResources().getString(R.string.query_error_io_exception);
	        	 break;
	        }
	        case NetworkUnavailable: {
	        	 message = context.getResources().getString(R.string.query_error_network_connection_unavailable);
	        	 break;
	        }
	        case RequiresAuthentication: {
	        	break;
	        }
	        case SSLException: {
	        	message = context.getResources().getString(R.string.query_error_ssl_exception);
	       	 	break;
	        }
	        case SocketTimeoutException: {
	        	message = context.getResources().getString(R.string.query_error_socket_timeout);
	       	 	break;
	        }
	       
	        default: {
	        	break;
	        }
	        }
			return message;
		}

	}
	
	/**
	 * Order matters: SocketTimeoutException and SSLException are both subclasses of IOException,
	 * so they must be tested before the general case. A socket timeout gives
	 * SocketTimeoutException, not IOException. A null or non-IO throwable gives InternalError.
	 */
	private static ErrorClassification classifyError(Throwable ex) {
		ErrorClassification classification;
		if (ex instanceof SocketTimeoutException) {
			
			classification = ErrorClassification.SocketTimeoutException;
		} else if (ex instanceof SSLException) {
			classification = ErrorClassification.SSLException;
		} else if (ex instanceof IOException) {
			classification = ErrorClassification.IOException;
		} else {
			classification = ErrorClassification.InternalError;
		}
		return classification;
	}
	
	/**
	 * Static so it can be called with any Activity. It starts AlertActivity for a result, passing
	 * the title, message and button text as extras.
	 */
	public static void displayConnectionFailedDialog(Activity context, Server server, Throwable innerException, int requestCode) {
	
		// Notify the user of the result.
		ErrorClassification classification = classifyError(innerException);
		
		final Intent intent = new Intent(context, AlertActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
		intent.putExtra("alert_title", context.getResources().getString(R.string.network_error_unable_to_connect_title));
		
		// The HTTPS text is added only for SSL servers, and the invalid-certificate text only when
		// the cause is an SSLException. For a plain HTTP server the builder stays empty.
		StringBuilder httpsWarning = new StringBuilder();
		if(server.isUseSSL()) {
			httpsWarning.append(context.getResources().getString(R.string.network_error_https_warning));
			if (classification == ErrorClassification.SSLException) {
				httpsWarning.append(context.getResources().getString(R.string.network_error_invalid_certificate));
			}
		}
		
		// The format arguments are, in order, the display name, the base URI string and the HTTPS
		// text, so the resource string must take three arguments in that order.
		String message = String.format(context.getResources().getString(R.string.network_error_unable_to_connect), server.getDisplayName(), server.getBaseURIString(), httpsWarning);
		intent.putExtra("alert_message",  message);
		
		intent.putExtra("alert_button_text", context.getResources().getString(R.string.ok));
		context.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.server_list_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Each handled item returns true; any other id goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		if (item.getItemId() == R.id.menu_item_add_server) {
			// add a server
			showDialog(CREATE_SERVER);
		} else if (item.getItemId() == R.id.menu_item_settings) {
			Log.i(TAG, "Settings selected.");
			final Intent settingsIntent = new Intent(getBaseContext(), SettingsActivity.class);
			// Settings are started for a result so that returning triggers the list reload in
			// onActivityResult.
			startActivityForResult(settingsIntent, REQUEST_CODE_SETTINGS);
		} else if (item.getItemId() == R.id.menu_item_help) {
			// help menu option
			Log.i(TAG, "Help selected.");
			final Intent intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.grow_from_bottom, 0);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
	}

	/**
	 * Rebuilds the list from the database. When rows exist but none is flagged, the first row is
	 * made default and saved. findDefaultServer queries the database again rather than the
	 * in-memory list.
	 */
	private void updateServerList() {
		// clear the list
		servers.clear();
		
		try {
			// Load the servers
			Dao<Server, Integer> serverDao = getHelper().getServerDao();
			servers.addAll(serverDao.queryForAll());
			if (servers.size() > 0) {
				// select the first row as default if we don't have one
				// select the default row
				Server defaultServer = findDefaultServer();
				if (defaultServer == null) {
					// select the first server
					defaultServer = (Server) servers.get(0);
					defaultServer.setDefaultServer(true);
					int updateResult = serverDao.update(defaultServer);
					if (updateResult != 1) {
						Log.e(ServerListActivity.class.getSimpleName(), "Unable to update with the new default server.");
					}
				}
			}
			// Cleared before any demo fetch starts; the demo task sets it again if the fetch fails
			// or is cancelled.
			serverListInvalid = false;
			adapter.notifyDataSetChanged();
		} catch (SQLException e) {
			Log.e(ServerListActivity.class.getName(), "Unable to load servers from database.", e);
		}
		
		boolean checkEmptyList = false;
		
		AppConfiguration config = AppConfiguration.getInstance(getBaseContext());
		// Demo servers are fetched only when the DEMO_MODE feature is on, a demo URL is configured
		// and the user's preference (default true) allows it. They are appended after the stored
		// rows when the fetch finishes.
		if (config.hasFeature(AppConfiguration.Feature.DEMO_MODE) && StringUtil.isNullOrEmpty(config.getDemoModeURL()) == false) {
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			boolean showDemoModeServers = preferences.getBoolean("show_demo_mode_servers", true);
			if (showDemoModeServers) {
				// Connect to the demo mode server to retrieve the server list.
				loadDemoModeServers(config.getDemoModeURL());
			} else {
				// Do not connect to the demo mode server since the user has turned off the setting.
				checkEmptyList = true;
			}
		} else {
			checkEmptyList = true;
		}
		
		// The add-server dialog opens automatically only when no demo fetch was started and the
		// list is empty, since a pending fetch may still fill the list.
		if(checkEmptyList == true && servers.size() == 0) {
			showDialog(CREATE_SERVER);
		}
	}

	private void loadDemoModeServers(String demoModeUrl) {
		// The previous fetch is cancelled so that two tasks do not both append demo entries to the
		// same list.
		if (demoServerTask != null) {
			demoServerTask.cancel();
			demoServerTask = null;
		}
		final WorklistDataSource dataSource = new WorklistDataSource(this);
		// The callable builds the request from the demo URL and decodes the response, both through
		// WorklistDataSource.
		HttpCallable<DemoServerList> callable = new HttpCallable<DemoServerList>() {
			@Override
			protected HttpUriRequest createRequest() throws Exception {
				return dataSource.loadDemoServerList(demoModeUrl);
			}
			
			@Override
			protected DemoServerList processResponse(HttpResponse response) throws Exception {
				return dataSource.decodeDemoServerListFromResponse(response);
			}
		};

		// A separate executor with no server bound; cleanup closes it once the task ends.
		HttpThreadPoolExecutor executor = new HttpThreadPoolExecutor();
		demoServerTask = new HttpAsyncTask<DemoServerList>(executor, callable) {
			@Override
			protected void onSuccess(DemoServerList value) {
				// When the list is null or empty nothing is appended. Otherwise a header string
				// goes in first, then one Server per demo entry, after the stored rows.
				if (value.servers != null && value.servers.size() > 0) {
					servers.add(getResources().getString(R.string.server_list_demo_servers));
					for(DemoServer demoServer : value.servers) {
						servers.add(createServerFromDemoServer(demoServer));
					}
				}
				serverListInvalid = false;
				adapter.notifyDataSetChanged();
				cleanup();
				super.onSuccess(value);
			}
			
			@Override
			protected void onFailure(Throwable ex) {
				serverListInvalid = true;
				cleanup();
				super.onFailure(ex);
			}
			
			@Override
			protected void onCancelled() {
				serverListInvalid = true;
				cleanup();
				super.onCancelled();
			}
			
			private void cleanup() {
				demoServerTask = null;
				executor.close();
			}
		};
		demoServerTask.execute();
	}
	
	protected Server createServerFromDemoServer(DemoServer demoServer) {
		// The port defaults from the secure flag and is overridden by an explicit "host:port"
		// address. For example, "host:8080" gives host "host" and port 8080, while "host" with a
		// secure connection gives port 443. A non-numeric port makes Integer.parseInt throw
		// NumberFormatException.
		int port = demoServer.isSecureConnection()? 443: 80;
		String hostName = demoServer.getAddress();
		if(demoServer.getAddress().contains(":")) {
			String[] parts = demoServer.getAddress().split(":");
			hostName = parts[0];
			port = Integer.parseInt(parts[1]);
		}
		// Demo servers are built as non-default and are not written to the database; they exist
		// only in the in-memory list.
		Server server = new Server(demoServer.getName(),
						      hostName,
						      port,
						      demoServer.isSecureConnection(),
						      false);
		server.setDemoUsername(demoServer.getDemoUsername());
		server.setDemoPassword(demoServer.getDemoPassword());
		server.setDemoServer(true);
		return server;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// The framework calls this once per id; later showings reuse the dialog and pass through
		// onPrepareDialog.
		switch (id) {
		case CREATE_SERVER:
			dialog = createEditDialog(false);
			break;
		case EDIT_SERVER:
			dialog = createEditDialog(true);
			break;
		case SERVER_NOT_COMPATIBILE:
			dialog = createNotCompatibileDialog();
			break;
		case SERVER_OLDER_WARNING:
			dialog = createCompatibilityDialog(true);
			break;
		case CLIENT_OLDER_WARNING:
			dialog = createCompatibilityDialog(false);
			break;
		case TIMEOUT_WARNING:
			dialog = createTimeoutWarningDialog();
			break;
		default:
			assert false;
			dialog = null;
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		// Runs before every showing, so the reused dialog is refilled from selectedServer, which
		// onContextItemSelected sets before showing EDIT_SERVER.
		if (dialogId == EDIT_SERVER) {
			CheckBox useSSL = (CheckBox) dialog.findViewById(R.id.CheckBoxUseSSL);
			CheckBox isDefaultServer = (CheckBox) dialog.findViewById(R.id.CheckBoxDefaultServer);
			EditText displayName = (EditText) dialog.findViewById(R.id.EditTextDisplayName);
			EditText hostName = (EditText) dialog.findViewById(R.id.EditTextHostName);

			useSSL.setChecked(selectedServer.isUseSSL());
			displayName.setText(selectedServer.getDisplayName());
			displayName.requestFocus();

			// When the list holds a single entry, the default box is forced on and locked.
			if (servers.size() == 1) {
				// disable changing the default server if that is all we have
				isDefaultServer.setChecked(true);
				isDefaultServer.setEnabled(false);
			} else {
				isDefaultServer.setChecked(selectedServer.isDefaultServer());
				isDefaultServer.setEnabled(true);
			}

			String hostNameString = selectedServer.getHostName();
			
			// The port is shown only when it is not the default for the scheme. A non-SSL server
			// on 8080 shows "host:8080", while an SSL server on 443 shows just "host".
			if ((!selectedServer.isUseSSL() && selectedServer.getPort() != 80) 
					|| (selectedServer.isUseSSL() && selectedServer.getPort() != 443)) {
				hostNameString = hostNameString + ":" + selectedServer.getPort();
			}
			
			hostName.setText(hostNameString);
		} else if (dialogId == CREATE_SERVER) {
			CheckBox useSSL = (CheckBox) dialog.findViewById(R.id.CheckBoxUseSSL);
			CheckBox isDefaultServer = (CheckBox) dialog.findViewById(R.id.CheckBoxDefaultServer);
			EditText displayName = (EditText) dialog.findViewById(R.id.EditTextDisplayName);
			EditText hostName = (EditText) dialog.findViewById(R.id.EditTextHostName);

			displayName.setText("");
			hostName.setText("");
			useSSL.setChecked(false);
			// A first server is forced to be default and the box is locked.
			if (servers.size() == 0) {
				// disable changing the default server if that is all we have
				isDefaultServer.setChecked(true);
				isDefaultServer.setEnabled(false);
			} else {
				isDefaultServer.setChecked(false);
				isDefaultServer.setEnabled(true);
			}
			displayName.requestFocus();
		}

		if (dialogId == EDIT_SERVER || dialogId == CREATE_SERVER) {
			Button saveButton = (Button) dialog.findViewById(R.id.SaveButton);
			// The save handler disables this button on a save, and the dialog instance is reused,
			// so it must be enabled again for each showing.
			saveButton.setEnabled(true);
		}

		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onPrepareDialog(dialogId, dialog);
	}
	
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean result = true;
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// menuInfo.position indexes the adapter, which is the servers list, so the cast is valid
		// only for Server rows; long clicks on headers are consumed before the menu can open.
		switch (item.getItemId()) {
		case CONTEXTMENU_SETDEFAULTITEM: {
			// change the default server
			Server server = (Server) adapter.getItem(menuInfo.position);
			// Writes the new default to the database, then reloads so the star icon moves.
			setDefaultServer(server);
			updateServerList();
			break;
		}
		case CONTEXTMENU_DELETEITEM: {
			Server server = (Server) adapter.getItem(menuInfo.position);
			try {
				// delete the server
				Dao<Server, Integer> serverDao = getHelper().getServerDao();
				serverDao.delete(server);
			} catch (SQLException e) {
				Log.e(TAG, "Error deleting server.", e);
			}

			// After deleting the default server, the reload promotes the first remaining row to
			// default.
			updateServerList();
			break;
		}
		case CONTEXTMENU_EDITITEM: {
			// get the server from the context menu data as and args
			Server server = (Server) adapter.getItem(menuInfo.position);
			// Stored for onPrepareDialog and for the save handler, which edits this object in
			// place.
			selectedServer = server;
			showDialog(EDIT_SERVER);
			break;
		}
		default: {
			result = super.onContextItemSelected(item);
			break;
		}
		}
		return result;
	}

	// sets the default server
	private void setDefaultServer(Server defaultServer) {
		// Every row is cleared first and the chosen server is set last, so it ends as the only
		// flagged row when all updates succeed. Reversing the order would clear it again, because
		// the loop works on separate copies loaded from the database.
		try {
			// get the database
			Dao<Server, Integer> serverDao = getHelper().getServerDao();
			List<Server> serversList = serverDao.queryForAll();
			for (Server server : serversList) {
				// set all servers to not the default
				server.setDefaultServer(false);
				serverDao.update(server);
			}
			// set the selected server to the default
			defaultServer.setDefaultServer(true);
			serverDao.update(defaultServer);
		} catch (SQLException e) {
		}
	}

	private void showErrorDialog(String title, String message) {
		Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title);
		builder.setMessage(message);
		builder.setNegativeButton(R.string.ok, null);
		builder.create().show();
	}

	/**
	 * Adds a placeholder scheme so URI parses the text as an authority with a host and an optional
	 * port. "host:8080" yields host "host" and port 8080, and "host" alone yields port -1. Text
	 * such as "host:abc" parses without a host and returns null, as does any syntax error.
	 */
	public static URI createValidURI(String hostNameString) {
		URI uri;
		try {
			uri = new URI("ignored://" + hostNameString);
			if (uri.getHost() == null) {
			    throw new URISyntaxException(uri.toString(),"URI host is invalid");
			}
		} catch (URISyntaxException use) {
			uri = null;
		}
		return uri;
	}
	
	/**
	 * Create the dialog to edit or create a server.
	 * @param isEdit set true to edit and false to create
	 * @return the created dialog
	 */
	private Dialog createEditDialog(boolean isEdit) {
		// Builds one dialog per id. The Save and Cancel handlers capture isEdit to know which
		// dialog id to dismiss.
		Builder builder = new AlertDialog.Builder(this);
		if (isEdit) {
			builder.setTitle(R.string.server_edit);
		} else {
			builder.setTitle(R.string.server_add);
		}
		// set the view for the layout
		final LayoutInflater factory = getLayoutInflater();
		View serverAddView = factory.inflate(R.layout.server_add, (ViewGroup) findViewById(R.id.server_add_layout));
		builder.setView(serverAddView);

		// get the checkbox for using SSL
		final CheckBox useSSL = (CheckBox) serverAddView.findViewById(R.id.CheckBoxUseSSL);
		final CheckBox isDefaultServer = (CheckBox) serverAddView.findViewById(R.id.CheckBoxDefaultServer);
		// get the display name of the server
		final EditText displayName = (EditText) serverAddView.findViewById(R.id.EditTextDisplayName);
		// get the host name
		final EditText hostName = (EditText) serverAddView.findViewById(R.id.EditTextHostName);
		// get the save button
		final Button saveButton = (Button) serverAddView.findViewById(R.id.SaveButton);
		saveButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The SSL box chooses the default port, and an explicit port in the host field
				// overrides it. With SSL off, "host:8443" gives port 8443 with SSL still off.
				int port = useSSL.isChecked() ? 443 : 80;
				String hostNameString = hostName.getText().toString().trim();
				String displayNameString = displayName.getText().toString().trim();

				// Checks run in order: empty fields, then a scheme typed into the address, then
				// URI parsing. Each failure shows an error and leaves the dialog open.
				if (displayNameString.length() == 0 || hostNameString.length() == 0) {
					// make sure we have a display name and hostname
					showErrorDialog(getResources().getString(R.string.server_field_empty_title), getResources().getString(R.string.server_field_empty));
				} else if (hostNameString.contains("://")) {
					showErrorDialog(getResources().getString(R.string.protocol_in_server_address_title), getResources().getString(R.string.protocol_in_server_address));
				} else {
					URI uri = createValidURI(hostNameString);
					if (uri == null) {
						showErrorDialog(getResources().getString(R.string.invalid_address_title), getResources().getString(R.string.invalid_address));
					} else {
						if (uri.getPort() != -1) {
							port = uri.getPort();
						}
						saveButton.setEnabled(false);
						Server newServer;
						// Editing changes selectedServer in place, so the in-memory object already
						// carries the new values before the database update.
						if (isEdit) {
							// update values for selected server
							selectedServer.setDisplayName(displayNameString);
							selectedServer.setHostName(uri.getHost());
							selectedServer.setPort(port);
							selectedServer.setUseSSL(useSSL.isChecked());
							selectedServer.setDefaultServer(isDefaultServer.isChecked());
							newServer = selectedServer;
						} else {
							// create new server
							newServer = new Server(displayNameString, uri.getHost(), port, useSSL.isChecked(), isDefaultServer.isChecked());
						}
						try {
							Dao<Server, Integer> serverDao = getHelper().getServerDao();
							// A success toast appears only when exactly one row was created or
							// updated.
							if (!isEdit && serverDao.create(newServer) == 1) {
								Toast.makeText(getApplicationContext(), R.string.server_created, Toast.LENGTH_LONG).show();
							} else if (isEdit && serverDao.update(newServer) == 1) {
								Toast.makeText(getApplicationContext(), R.string.server_updated, Toast.LENGTH_LONG).show();
							}
							// Clears the default flag on every other stored row so only one
							// default remains.
							if (newServer.isDefaultServer()) {
								setDefaultServer(newServer);
							}
						} catch (SQLException e) {
							Log.e(ServerListActivity.class.getSimpleName(), "Unable to create/update server.", e);
						}
						// The list is reloaded before the dialog is dismissed. Dismissing keeps
						// the dialog for reuse by the next showDialog.
						updateServerList();
						dismissDialog(isEdit ? EDIT_SERVER : CREATE_SERVER);
					}
				}
			}
		});
		// get the cancel button
		final Button cancelButton = (Button) serverAddView.findViewById(R.id.CancelButton);
		// track cancel button pushes
		cancelButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				dismissDialog(isEdit ? EDIT_SERVER : CREATE_SERVER);
			}
		});

		return builder.create();
	}
	
	private Dialog createNotCompatibileDialog() {
		Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.versioning_incompatible_server_title);
		builder.setMessage(R.string.versioning_incompatible_server);
		builder.setPositiveButton(R.string.ok, new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AppConfiguration config = AppConfiguration.getInstance(getBaseContext());
				// OK continues to search only when the compatibility check is disabled, the one
				// case where connectToServer kept the connection current; otherwise it only
				// closes.
				if(config.hasFeature(Feature.DISABLE_COMPATIBILITY_CHECK)) {
					goToSearchActivity();
				}
			}
		});
		return builder.create();
	}
	
	private Dialog createCompatibilityDialog(boolean olderServer) {
		Builder builder = new AlertDialog.Builder(this);
		if (olderServer) {
			builder.setTitle(R.string.versioning_older_server_title);
			builder.setMessage(R.string.versioning_older_server);
		} else {
			builder.setTitle(R.string.versioning_older_client_title);
			builder.setMessage(R.string.versioning_older_client);
		}
		// OK opens search with the connection that is still current; Cancel only closes and leaves
		// that connection in place.
		builder.setPositiveButton(R.string.ok, new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				goToSearchActivity();
			}
		});
		builder.setNegativeButton(R.string.cancel_button_label, new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		return builder.create();
	}
	
	private Dialog createTimeoutWarningDialog() {
		Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.session_timeout_title);
		builder.setMessage(R.string.session_timeout_warning);
		builder.setPositiveButton(R.string.ok, new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		return builder.create();
	}

	@Override
	protected void onStop() {
		// Clean up the UI state
		cancelConnectionTask();
		// Leaving the screen removes the progress dialog; the connect task's callbacks still run
		// when it finishes.
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The shared connection is destroyed only when the activity is finishing, so it survives
		// recreation such as a configuration change. The tasks, the helper and the receiver are
		// cleaned up in both cases.
		if (this.isFinishing()) {
			ServerConnection serverConnection = ResMDApplication.getCurrentServerConnection();
			if (serverConnection != null) {
				serverConnection.destroy();
				ResMDApplication.setCurrentServerConnection(null);
			}
		}
		if (connectTask != null) {
			connectTask.cancel();
			connectTask = null;
		}
		if (demoServerTask != null) {
			demoServerTask.cancel();
			demoServerTask = null;
		}
		// release the helper when we're finished with it
		if (helper != null) {
			OpenHelperManager.releaseHelper();
			helper = null;
		}
		unregisterReceiver(timeoutBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		// selectedServer is not kept across recreation, so onPrepareDialog for EDIT_SERVER could
		// not refill a restored edit dialog.
		inState.remove(ANDROID_SAVED_DIALOGS);
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Determine if the server list is invalid, which will be because the contents have changed or the internal state has been reset.
		if(serverListInvalid) {
			// Reloads only when flagged, for example on the first start or after a demo fetch
			// failed, so returning from search does not query the database again.
			updateServerList();
		}
	}

	/**
	 * Public entry point that onCreate calls to run auto-connect.
	 */
	public void initialize() {
		// Attempt to auto connect to the default server
		autoConnectIfNeeded();
	}

	// Keep the UI from being blocked and cleanup the progress dialog.
	private void dismissProgressDialog() {
		// Dismisses only a dialog that still has a window and is showing. The field is set to null
		// only in that case.
		if (progressDialog != null && progressDialog.getWindow() != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	// Only dismisses the progress dialog; the connection task keeps running.
	private void cancelConnectionTask() {
		dismissProgressDialog();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Called when a dialog that has this activity as its cancel listener is cancelled.
		cancelConnectionTask();
	}

	
	private final BroadcastReceiver timeoutBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only sets the static flag; the connection is not touched. The flag is read at the
			// next autoConnectIfNeeded, which runs on the next creation of this activity.
			if ("com.jalnetia.resmd.intent.action.INACTIVITY_TIMEOUT".equals(intent.getAction())) {
				hasTimedOut = true;
				Log.d(TAG, "hasTimedOut");
			}
		}
	};

	@Override
	public void onUserInteraction() {
		// Passes every key, touch or trackball interaction on to
		// ResMDApplication.onUserInteraction.
		super.onUserInteraction();
		ResMDApplication application = (ResMDApplication)this.getApplication();
		application.onUserInteraction();
	};

	/**
	 * Shows two kinds of row: Server rows with name, host:port and a default icon, and
	 * non-clickable String headers.
	 */
	private class ServerListAdapter extends ArrayAdapter<Object> {

		/**
		 * The type ids must lie in the range 0 to getViewTypeCount() - 1, so they are 0 and 1 with
		 * a count of 2.
		 */
		private static final int SERVER_ITEM = 0; 
		private static final int STRING_ITEM = 1;
		
		public ServerListAdapter(Context context, int resource, int textViewResourceId, List<Object> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		public ServerListAdapter(Context context, int resource, int textViewResourceId, Object[] objects) {
			super(context, resource, textViewResourceId, objects);
		}

		public ServerListAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		public ServerListAdapter(Context context, int textViewResourceId, List<Object> objects) {
			super(context, textViewResourceId, objects);
		}

		public ServerListAdapter(Context context, int textViewResourceId, Server[] objects) {
			super(context, textViewResourceId, objects);
		}

		public ServerListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			
			int viewType = this.getItemViewType(position);
			switch (viewType) {
				case SERVER_ITEM: {
					// The base ArrayAdapter fills toptext with the item's toString; the second
					// line gets host:port, such as "host:443".
					v = super.getView(position, convertView, parent);
					Server server = (Server) this.getItem(position);
					TextView topText = (TextView) v.findViewById(R.id.toptext);
					TextView bottomText = (TextView) v.findViewById(R.id.bottomtext);
					bottomText.setText(server.getHostName() + ":" + server.getPort());
		
					// The theme's primary text colour is applied to both lines, and the TypedArray
					// is recycled once read.
					TypedArray array = getTheme().obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
					topText.setTextColor(array.getColorStateList(0));
					bottomText.setTextColor(array.getColorStateList(0));
					array.recycle();
					ImageView icon = (ImageView) v.findViewById(R.id.rowicon);
					if (server.isDefaultServer()) {
						icon.setVisibility(View.VISIBLE);
						icon.setImageResource(R.drawable.favorites_enabled);
					} else {
						// INVISIBLE rather than GONE keeps the icon's space, so text lines up on
						// all server rows.
						icon.setVisibility(View.INVISIBLE);
					}
					break;
				}
				case STRING_ITEM: {
					LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
					v = inflater.inflate(android.R.layout.simple_list_item_1, null);
		
					TextView headerText = (TextView) v.findViewById(android.R.id.text1);
					headerText.setText((String)this.getItem(position));
					break;
				}
			}
			return v;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
		    // Returning false makes ListView ask isEnabled for each row, which is how header rows
		    // become non-clickable.
		    return false;
		}

		@Override
		public boolean isEnabled(int position) {
			//Enable all items that aren't STRING_ITEMS
		    return this.getItemViewType(position) != STRING_ITEM;
		}
		
		@Override
		public int getItemViewType(int position) {
			Object item = this.getItem(position);
			// Servers map to SERVER_ITEM and Strings to STRING_ITEM; any other object falls back
			// to the base adapter's type.
			int viewType = item instanceof Server ? SERVER_ITEM : (item instanceof String ? STRING_ITEM : super.getItemViewType(position));
			return viewType;
		}

		
		@Override
		public int getViewTypeCount() {
			int viewTypes = 2;
			return viewTypes;
		}

	}
	
	
   
}
