package com.jalnetia.resmd;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.jalnetia.resmd.model.Instance;
import com.jalnetia.resmd.model.KeyObject;
import com.jalnetia.resmd.model.LicensedFeaturesConfiguration;
import com.jalnetia.resmd.model.Report;
import com.jalnetia.resmd.model.RepositoryList;
import com.jalnetia.resmd.model.Series;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.model.Study;
import com.jalnetia.resmd.model.StudyBrowserConfiguration;
import com.jalnetia.resmd.model.TextReport;
import com.jalnetia.resmd.model.VersionCompatibility;
import com.jalnetia.resmd.model.WorklistDataSource;
import com.jalnetia.resmd.net.HttpCallable;
import com.jalnetia.resmd.net.HttpThreadPoolExecutor;
import com.jalnetia.resmd.net.MultiHttpCallable;
import com.jalnetia.resmd.net.TaskStatusHandler;
import com.jalnetia.util.Log;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * The session with one imaging server: its server, the executor (and HTTP client) that runs the
 * requests, the user's credentials, and the callables of the connect and of the queries, which
 * {@link WorklistDataSource} builds and decodes.
 */
public class ServerConnection
{
	private static final String TAG = "ServerConnection";

	private final ResMDApplication application;
	private final WorklistDataSource dataSource;
	private Server server;
	private HttpThreadPoolExecutor executor;
	private String userName;
	private String password;
	private VersionCompatibility versionCompatibility;
	private boolean locationKnown;
	private boolean serverAmerican;

	public ServerConnection(ResMDApplication application)
	{
		this.application = application;
		this.dataSource = new WorklistDataSource(application);
	}

	/**
	 * The connect: makes the server this connection's, then asks it for its versions, its study
	 * browser configuration (which needs a login, so credentials are asked for here) and its
	 * licensed features, and stores them on the server. All three must succeed; failures come as
	 * a MultipleExecutionException. A successful configuration starts the inactivity timer.
	 */
	public MultiHttpCallable connectToServer(final Server server)
	{
		setServer(server, true);
		MultiHttpCallable connect = new MultiHttpCallable(new Handler(Looper.getMainLooper()));
		connect.add(new HttpCallable<Server>()
		{
			@Override
			protected HttpUriRequest createRequest()
			{
				return dataSource.loadServerVersion(server);
			}

			@Override
			protected Server processResponse(HttpResponse response) throws Exception
			{
				dataSource.decodeServerVersionFromResponse(response, server);
				return server;
			}
		}, true, new TaskStatusHandler<Server>()
		{
			@Override
			protected void onSuccess(Server value)
			{
				Log.i(TAG, "Server protocol " + value.getProtocol() + ", release " + value.getReleaseVersion());
			}
		});
		connect.add(new HttpCallable<StudyBrowserConfiguration>()
		{
			@Override
			protected HttpUriRequest createRequest()
			{
				return dataSource.loadStudyBrowserConfiguration(server);
			}

			@Override
			protected StudyBrowserConfiguration processResponse(HttpResponse response) throws Exception
			{
				return dataSource.decodeStudyBrowserConfigurationFromResponse(response);
			}
		}, true, new TaskStatusHandler<StudyBrowserConfiguration>()
		{
			@Override
			protected void onSuccess(StudyBrowserConfiguration value)
			{
				server.setStudyBrowserConfiguration(value);
				application.setTimeoutEnabled(true);
			}
		});
		connect.add(new HttpCallable<LicensedFeaturesConfiguration>()
		{
			@Override
			protected HttpUriRequest createRequest()
			{
				return dataSource.loadLicensedFeatures(server);
			}

			@Override
			protected LicensedFeaturesConfiguration processResponse(HttpResponse response) throws Exception
			{
				return dataSource.decodeLicensedFeaturesFromResponse(response);
			}
		}, true, new TaskStatusHandler<LicensedFeaturesConfiguration>()
		{
			@Override
			protected void onSuccess(LicensedFeaturesConfiguration value)
			{
				server.setLicensedFeaturesConfiguration(value);
			}
		});
		return connect;
	}

	public HttpCallable<RepositoryList> loadRepositoryList()
	{
		return new HttpCallable<RepositoryList>()
		{
			@Override
			protected HttpUriRequest createRequest()
			{
				return dataSource.loadRepositoryList(server);
			}

			@Override
			protected RepositoryList processResponse(HttpResponse response) throws Exception
			{
				return dataSource.decodeRepositoryListFromResponse(response);
			}
		};
	}

	/**
	 * @param queryParameters DICOM attribute names and their values (wildcards, date ranges and
	 *            backslash-separated lists as the server takes them)
	 */
	public HttpCallable<List<Study>> loadStudyList(final Map<String, String> queryParameters)
	{
		return new HttpCallable<List<Study>>()
		{
			@Override
			protected HttpUriRequest createRequest() throws Exception
			{
				return dataSource.loadStudyList(server, queryParameters);
			}

			@Override
			protected List<Study> processResponse(HttpResponse response) throws Exception
			{
				return dataSource.decodeStudyListFromResponse(response);
			}
		};
	}

	public HttpCallable<List<Series>> loadSeriesList(final Study study)
	{
		return new StudyQuery<List<Series>>(WorklistDataSource.SERIES_PATH, study)
		{
			@Override
			protected List<Series> processResponse(HttpResponse response) throws Exception
			{
				return dataSource.decodeSeriesListFromResponse(response, study);
			}
		};
	}

	public HttpCallable<List<KeyObject>> loadKeyObjectList(final Study study)
	{
		return new StudyQuery<List<KeyObject>>(WorklistDataSource.KEY_OBJECTS_PATH, study)
		{
			@Override
			protected List<KeyObject> processResponse(HttpResponse response) throws Exception
			{
				return dataSource.decodeKeyObjectListFromResponse(response);
			}
		};
	}

	public HttpCallable<List<Instance>> loadEncapsulatedPdfInstances(final Study study)
	{
		return new StudyQuery<List<Instance>>(WorklistDataSource.PDF_INSTANCES_PATH, study)
		{
			@Override
			protected List<Instance> processResponse(HttpResponse response) throws Exception
			{
				return dataSource.decodeEncapsulatedPdfInstancesFromResponse(response, study);
			}
		};
	}

	public HttpCallable<List<TextReport>> loadTextReports(final Study study)
	{
		return new StudyQuery<List<TextReport>>(WorklistDataSource.TEXT_REPORTS_PATH, study)
		{
			@Override
			protected List<TextReport> processResponse(HttpResponse response) throws Exception
			{
				return dataSource.decodeTextReportsFromResponse(response, study);
			}
		};
	}

	public HttpCallable<List<Report>> loadStructuredReports(final Study study)
	{
		return new StudyQuery<List<Report>>(WorklistDataSource.STRUCTURED_REPORTS_PATH, study)
		{
			@Override
			protected List<Report> processResponse(HttpResponse response) throws Exception
			{
				return dataSource.decodeStructuredReportsFromResponse(response, study);
			}
		};
	}

	/**
	 * The picture of a series (its first volume's middle slice), size pixels square.
	 */
	public HttpCallable<Bitmap> loadThumbnail(final Series series, final int size)
	{
		return new HttpCallable<Bitmap>()
		{
			@Override
			protected HttpUriRequest createRequest() throws Exception
			{
				return dataSource.loadThumbnail(server, series, size);
			}

			@Override
			protected Bitmap processResponse(HttpResponse response) throws Exception
			{
				return BitmapFactory.decodeStream(response.getEntity().getContent());
			}
		};
	}

	/**
	 * Downloads the encapsulated PDF into the app's private file "&lt;SOPInstanceUID&gt;.pdf",
	 * which SecureFileContentProvider serves, and returns that file's Uri.
	 */
	public HttpCallable<Uri> cacheReport(final Context context, final Instance instance)
	{
		return new HttpCallable<Uri>()
		{
			@Override
			protected HttpUriRequest createRequest() throws Exception
			{
				return dataSource.loadDocument(server, instance);
			}

			@Override
			protected Uri processResponse(HttpResponse response) throws Exception
			{
				File file = dataSource.saveFileFromResponse(response, instance.getSopInstanceUID() + ".pdf");
				return Uri.fromFile(file);
			}
		};
	}

	/**
	 * Deletes the cached report that the Uri names (by its file name).
	 */
	public void deleteCachedReport(Uri uri)
	{
		String name = uri.getLastPathSegment();
		if (name != null && !new File(application.getFilesDir(), name).delete())
		{
			Log.w(TAG, "No cached report " + name);
		}
	}

	/**
	 * Deletes every cached report: the private files named "&lt;UID&gt;.pdf".
	 */
	public void deleteAllCachedReports()
	{
		File[] files = application.getFilesDir().listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				if (file.getName().matches("[0-9.]+\\.pdf"))
				{
					file.delete();
				}
			}
		}
	}

	public HttpThreadPoolExecutor getExecutor()
	{
		return executor;
	}

	public void setExecutor(HttpThreadPoolExecutor executor)
	{
		this.executor = executor;
	}

	public Server getServer()
	{
		return server;
	}

	/**
	 * @param configureExecutor true to point the present executor at the server as well
	 */
	public void setServer(Server server, boolean configureExecutor)
	{
		this.server = server;
		if (configureExecutor && executor != null)
		{
			executor.setServer(server);
		}
	}

	public void setCredentials(String userName, String password)
	{
		this.userName = userName;
		this.password = password;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getPassword()
	{
		return password;
	}

	/**
	 * Forgets the credentials here and in the executor's HTTP client.
	 */
	public void clearCredentials()
	{
		userName = null;
		password = null;
		if (executor != null)
		{
			executor.clearCredentials();
		}
	}

	/**
	 * The cookies of the session (the executor's HTTP client); null without an executor.
	 */
	public CookieStore getCookieStore()
	{
		return (executor != null) ? executor.getHttpClient().getCookieStore() : null;
	}

	public void clearCookies()
	{
		CookieStore cookieStore = getCookieStore();
		if (cookieStore != null)
		{
			cookieStore.clear();
		}
	}

	/**
	 * Compares this client's version (the package's version name, or the configured development
	 * version) with servers; null when neither is known.
	 */
	public VersionCompatibility getVersionCompatibility()
	{
		if (versionCompatibility == null)
		{
			String clientVersion = null;
			try
			{
				clientVersion = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Log.w(TAG, "No package information: " + e.getMessage());
			}
			if (clientVersion == null)
			{
				clientVersion = AppConfiguration.getInstance(application).getLegacyDevelopmentVersion();
			}
			versionCompatibility = (clientVersion != null) ? new VersionCompatibility(clientVersion) : null;
		}
		return versionCompatibility;
	}

	/**
	 * Whether the user has said where they practise, for this connection.
	 */
	public boolean isLocationKnown()
	{
		return locationKnown;
	}

	public void setLocationKnown(boolean locationKnown)
	{
		this.locationKnown = locationKnown;
	}

	public boolean isServerAmerican()
	{
		return serverAmerican;
	}

	public void setServerAmerican(boolean serverAmerican)
	{
		this.serverAmerican = serverAmerican;
	}

	/**
	 * Ends the session: stops the inactivity timer and forgets the session cookie and the
	 * credentials, so that a later request must log in again.
	 */
	public void disconnect()
	{
		application.setTimeoutEnabled(false);
		clearCookies();
		clearCredentials();
	}

	/**
	 * Disconnects and closes the executor with its HTTP client.
	 */
	public void destroy()
	{
		disconnect();
		if (executor != null)
		{
			executor.close();
			executor = null;
		}
	}

	/**
	 * A GET about one study at one of the data source's paths.
	 */
	private abstract class StudyQuery<T> extends HttpCallable<T>
	{
		private final String path;
		private final Study study;

		StudyQuery(String path, Study study)
		{
			this.path = path;
			this.study = study;
		}

		@Override
		protected HttpUriRequest createRequest() throws Exception
		{
			return dataSource.loadStudyItems(server, path, study);
		}
	}
}
