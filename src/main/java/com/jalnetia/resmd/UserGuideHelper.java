package com.jalnetia.resmd;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.model.WorklistDataSource;
import com.jalnetia.resmd.net.HttpCallable;
import com.jalnetia.resmd.regulatory.UserGuideIntentHandler;
import com.jalnetia.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Produces a user guide as a PDF file that a PDF viewer of another app can open, and hands it to a
 * UserGuideIntentHandler: the server's guide for its release, downloaded with the connection's
 * session, or one of the guides bundled with the app, copied out of the raw resources. The file goes
 * to the app's directory on shared storage, where other apps can read it.
 */
public class UserGuideHelper {

	private static final String TAG = "UserGuideHelper";

	/**
	 * The guide cannot be produced at all; the message says why and is shown to the user.
	 */
	public static class HelpException extends Exception {

		private static final long serialVersionUID = 1L;

		public HelpException(String message) {
			super(message);
		}
	}

	/**
	 * Downloads the guide from the URL that the configured userGuideUrlTemplate gives for the
	 * connected server: a format string given the server's base URI, the application path name and
	 * the server's release version, in that order. Needs the REMOTE_USER_GUIDE feature.
	 */
	public static AsyncTask<?, ?, ?> viewRemoteGuide(final SherlockFragmentActivity activity,
			final UserGuideIntentHandler handler, final ServerConnection connection) throws HelpException {
		final Server server = connection == null ? null : connection.getServer();
		if (server == null) {
			throw new HelpException(activity.getString(R.string.help_user_guide_unavailable));
		}
		AppConfiguration config = AppConfiguration.getInstance(activity);
		if (!config.hasFeature(AppConfiguration.Feature.REMOTE_USER_GUIDE) || config.getUserGuideUrlTemplate() == null) {
			throw new HelpException(activity.getString(R.string.help_user_guide_unavailable));
		}
		final String url = String.format(config.getUserGuideUrlTemplate(), server.getBaseURIString(),
				config.getUrlPathName(), server.getReleaseVersion());
		final File file = new File(guideDirectory(activity), "user_guide_" + server.getReleaseVersion() + ".pdf");
		return new GuideTask(activity, handler) {
			@Override
			protected void writeGuide(final OutputStream out) throws Exception {
				HttpCallable<Void> download = new HttpCallable<Void>() {
					@Override
					protected HttpUriRequest createRequest() throws Exception {
						return WorklistDataSource.getRequest(WorklistDataSource.HttpRequestType.GET, url);
					}

					@Override
					protected Void processResponse(HttpResponse response) throws Exception {
						copy(response.getEntity().getContent(), out);
						return null;
					}
				};
				connection.getExecutor().submit(download).get();
			}
		}.start(file);
	}

	public static AsyncTask<?, ?, ?> viewLocalUSUserGuide(SherlockFragmentActivity activity,
			UserGuideIntentHandler handler, ServerConnection connection) throws HelpException {
		return viewLocalGuide(activity, handler, R.raw.user_guide_usa, "user_guide_usa.pdf");
	}

	public static AsyncTask<?, ?, ?> viewLocalInternationalUserGuide(SherlockFragmentActivity activity,
			UserGuideIntentHandler handler, ServerConnection connection) throws HelpException {
		return viewLocalGuide(activity, handler, R.raw.user_guide, "user_guide.pdf");
	}

	private static AsyncTask<?, ?, ?> viewLocalGuide(final Context context, UserGuideIntentHandler handler,
			final int rawId, String fileName) throws HelpException {
		return new GuideTask(context, handler) {
			@Override
			protected void writeGuide(OutputStream out) throws Exception {
				copy(context.getResources().openRawResource(rawId), out);
			}
		}.start(new File(guideDirectory(context), fileName));
	}

	/**
	 * The app's directory on shared storage; HelpException when no shared storage is mounted.
	 */
	private static File guideDirectory(Context context) throws HelpException {
		File directory = context.getExternalFilesDir(null);
		if (directory == null) {
			throw new HelpException(context.getString(R.string.help_user_guide_no_storage));
		}
		return directory;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the guide to its file off the UI thread, then hands the file to the handler, or tells
	 * the user that it failed. A partly written file is deleted. Nothing is handed on once cancelled.
	 */
	private static abstract class GuideTask extends AsyncTask<File, Void, File> {

		private final Context context;
		private final UserGuideIntentHandler handler;

		GuideTask(Context context, UserGuideIntentHandler handler) {
			this.context = context.getApplicationContext();
			this.handler = handler;
		}

		protected abstract void writeGuide(OutputStream out) throws Exception;

		GuideTask start(File file) {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
			return this;
		}

		@Override
		protected File doInBackground(File... files) {
			File file = files[0];
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					writeGuide(out);
				} finally {
					out.close();
				}
				return file;
			} catch (Exception e) {
				Log.e(TAG, "Could not write the user guide " + file, e);
				file.delete();
				return null;
			}
		}

		@Override
		protected void onPostExecute(File file) {
			if (file != null) {
				handler.executeUserGuideIntent(file);
			} else {
				Toast.makeText(context, R.string.help_user_guide_failed, Toast.LENGTH_LONG).show();
			}
		}
	}
}
