package com.jalnetia.resmd.regulatory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jalnetia.resmd.AppConfiguration;
import com.jalnetia.resmd.ResMDApplication;
import com.jalnetia.resmd.ServerConnection;
import com.jalnetia.resmd.UserGuideHelper;
import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.Server;
import com.jalnetia.resmd.model.VersionCompatibility;
import com.jalnetia.resmd.model.WorklistDataSource;
import com.jalnetia.resmd.net.HttpAsyncTask;
import com.jalnetia.resmd.net.HttpCallable;
import com.jalnetia.util.Log;

import java.io.File;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * This class implements the workflow of asking the user if they are an american physician,
 * and then displaying an appropriate user-guide, depending on that answer. It also
 * implements getting the urls for the HTML help pages, and the IFU text pages.
 *
 * In the case where the server supports displaying version specific user guides,
 * the user guide is retrieved from the server.
 *
 */
public class RegulatoryHelpWorkflow implements UserGuideIntentHandler {

    private static final String TAG = "RegulatoryHelpWorkflow";

    private final SherlockFragmentActivity activity;
    /**
     * Holds the last user guide task accepted by viewUserGuide. It is null until the first one is
     * accepted.
     */
    private AsyncTask<?, ?, ?> helpTask;


    public RegulatoryHelpWorkflow(final SherlockFragmentActivity activity) {
        this.activity = activity;
    }


    /**
     * This method displays an User's Guide.
     *
     *  - Determine if the location is known.  If not, ask the user.
     *  - Display the appropriate User's Guide for the location.
     */
    public void displayUserGuide() {
        // 1. Determine if the location is known.  If not, ask the user.
        if (currentServerSupportRegulatoryQueries()) {
            displayServerHostedUserGuide();
        } else {
            askUserIfAmerican(new PositiveNegativeListener() {
                @Override
                public void doPositiveClick() {
                    // 2. Display an American User's Guide.

                    displayIncludedUSUserGuide();
                }

                @Override
                public void doNegativeClick() {
                    // 2. Display an international User's Guide.

                    displayIncludedInternationUserGuide();
                }
            });
        }
    }

    /**
     * This method returns the appropriate About URL in the listener.
     *
     *  - Determine if the location is known.  If not, ask the user.
     *  - return the appropriate About URL in the listener.
     */
    public void getAboutUrl(final AboutUrlListener listener) {
        // 1. Determine if the location is known.  If not, ask the user.
        if  (currentServerSupportRegulatoryQueries()) {
            listener.showAboutUrl(getServerHostedAboutUrl());
        } else {
            askUserIfAmerican(new PositiveNegativeListener() {
                @Override
                public void doPositiveClick() {
                    // 2. return an American About URL in the listener.

                    listener.showAboutUrl(getIncludedUSAboutUrl());
                }

                @Override
                public void doNegativeClick() {
                    // 2. return an International About URL in the listener.

                    listener.showAboutUrl(getIncludedInternationalAboutUrl());
                }
            });
        }
    }

    /**
     * This android_res URL points at a bundled raw resource that a WebView can load directly.
     */
    private String getIncludedUSAboutUrl() {
        return "file:///android_res/raw/about_usa.html";
    }

    private String getIncludedInternationalAboutUrl() {
        return "file:///android_res/raw/about.html";
    }

    /**
     * This method returns the appropriate IFU text in the listener.
     *
     *  - Determine if the location is known.  If not, ask the user.
     *  - return the appropriate IFU text in the listener.
     */
    public void getIFU(final IFUTextListener listener) {
        // 1. Determine if the location is known.  If not, ask the user.
        if (currentServerSupportRegulatoryQueries()) {
            getServerHostedIfu(listener);
        } else {
            askUserIfAmerican(new PositiveNegativeListener() {

                @Override
                public void doPositiveClick() {
                    // 2. return an American IFU in the listener.

                    listener.showIfu(getIncludedUSIfu());
                }

                @Override
                public void doNegativeClick() {
                    // 2. return an International IFU in the listener.

                    listener.showIfu(getIncludedInternationalIfu());
                }
            });
        }
    }

    /**
     * The URL is built once, before the task starts, and the callable captures it. The listener is
     * referenced only in onSuccess, so it is never called when the request does not succeed.
     */
    private void getServerHostedIfu(final IFUTextListener listener) {
        final String url = getServerHostedIFUUrl();
        ServerConnection connection = ResMDApplication.getCurrentServerConnection();
        HttpCallable<String> callable = new HttpCallable<String>() {
            @Override
            protected String processResponse(HttpResponse response) throws Exception {
                return WorklistDataSource.decodeStringFromResponse(response);
            }

            @Override
            protected HttpUriRequest createRequest() throws Exception {
                return WorklistDataSource.getRequest(WorklistDataSource.HttpRequestType.GET, url);
            }
        };
        HttpAsyncTask<String> task = new HttpAsyncTask<String>(connection.getExecutor(), callable) {
            @Override
            protected void onSuccess(String value) {
                listener.showIfu(value);
            }
        };
        task.execute();
    }

    private String getIncludedUSIfu() {
        return activity.getResources().getString(R.string.ifu_usa);
    }

    private String getIncludedInternationalIfu() {
        return activity.getResources().getString(R.string.ifu);
    }

    /**
     * False without a current server connection (help opened before connecting); otherwise
     * requires its version compatibility set. When this returns true, the user is never asked for
     * their location.
     */
    private boolean currentServerSupportRegulatoryQueries() {
        if (ResMDApplication.getCurrentServerConnection() == null) return false;
        Server server = ResMDApplication.getCurrentServerConnection().getServer();
        VersionCompatibility serverVersionCompatibility = ResMDApplication
                .getCurrentServerConnection().getVersionCompatibility();
        return serverVersionCompatibility.doesServerSupportRegulatoryQueries(server);
    }

    private boolean isCurrentServerLocationKnown() {
        return ResMDApplication.getCurrentServerConnection() != null && ResMDApplication.getCurrentServerConnection().isLocationKnown();
    }

    private boolean isCurrentServerAmerican() {
        return ResMDApplication.getCurrentServerConnection().isServerAmerican();
    }

    /**
     * The answer is cached on the current server connection, so the dialog appears at most once
     * per connection; without a connection it is asked each time. When the location is already
     * known, the listener runs synchronously, before this method returns. Otherwise it runs later,
     * when a dialog button is clicked.
     */
    private void askUserIfAmerican(final PositiveNegativeListener listener) {
        // Check if we already know if the server is in the US.  If we do, retrieve this information.

        if (isCurrentServerLocationKnown()) {
            if (isCurrentServerAmerican()) {
                listener.doPositiveClick();
            } else {
                listener.doNegativeClick();
            }
        } else {
            // Bring up a dialog to ask the user if they are an american.

            DialogFragment newFragment = AskUserDialogFragment.newInstance(
                    android.R.drawable.ic_dialog_info, R.string.ask_if_american_doctor, R.string.yes, R.string.no,
                    new PositiveNegativeListener() {
                        @Override
                        public void doPositiveClick() {
                            // Both flags are set before the caller's listener runs, so anything it
                            // triggers already sees the location as known.
                            rememberLocation(true);
                            listener.doPositiveClick();
                        }
                        @Override
                        public void doNegativeClick() {
                            rememberLocation(false);
                            listener.doNegativeClick();
                        }
            });
            displayDialog(ASK_USER_IF_AMERICAN_DIALOG, newFragment);
        }
    }

    private static void rememberLocation(boolean american) {
        ServerConnection connection = ResMDApplication.getCurrentServerConnection();
        if (connection != null) {
            connection.setLocationKnown(true);
            connection.setServerAmerican(american);
        }
    }

    /**
     * Any fragment already shown under the same tag is dismissed first, popping its own back-stack
     * entry, so repeated requests replace the dialog rather than stack copies. show() commits the
     * transaction, and the back-stack entry lets Back dismiss the dialog.
     */
    private void displayDialog(String dialogName, DialogFragment newFragment) {
        FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction ft = supportFragmentManager.beginTransaction();
        Fragment prev = supportFragmentManager.findFragmentByTag(dialogName);
        if (prev != null) {
            ((DialogFragment) prev).dismiss();
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        newFragment.show(ft, dialogName);
	}

	private boolean hasRemoteUserGuideURL() {
		AppConfiguration appConfig = AppConfiguration.getInstance(activity);
		return appConfig.hasFeature(AppConfiguration.Feature.REMOTE_USER_GUIDE);
	}
	
    private void displayServerHostedUserGuide() {
        Log.d(TAG, "displayServerHostedUserGuide");
        try {
            viewUserGuide(UserGuideHelper.viewRemoteGuide(activity, this, ResMDApplication.getCurrentServerConnection()));
        } catch (UserGuideHelper.HelpException e) {
            // Helper failures are reported only as a toast. No task is stored and the activity
            // stays open.
            Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void displayIncludedInternationUserGuide() {
        Log.d(TAG, "displayIncludedInternationUserGuide");
        try {
            viewUserGuide(UserGuideHelper.viewLocalInternationalUserGuide(activity, this, ResMDApplication.getCurrentServerConnection()));
        } catch (UserGuideHelper.HelpException e) {
            Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    private void displayIncludedUSUserGuide() {
        Log.d(TAG, "displayIncludedUSUserGuide");
        try {
            viewUserGuide(UserGuideHelper.viewLocalUSUserGuide(activity, this, ResMDApplication.getCurrentServerConnection()));
        } catch (UserGuideHelper.HelpException e) {
            Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The helper call that builds newHelperTask has already run by the time this check happens,
     * because Java evaluates the argument before the call. A new task is stored only when no
     * earlier task is still live; otherwise the earlier one stays in helpTask, so cancel() still
     * reaches it.
     */
    private void viewUserGuide(AsyncTask<?, ?, ?> newHelperTask) {
        if (!isPDFViewerAvailable()) {
            // Inform the user that we can't display the user's guide without
            // a PDF viewer.
            //
            showNeedPDFViewerDialog();
        } else if (helpTask == null || helpTask.isCancelled() ||
                helpTask.getStatus() == AsyncTask.Status.FINISHED) {

            helpTask = newHelperTask;

            // A null task from the helper means no guide is being produced, and the hosting
            // activity is closed.
            if (helpTask == null) {
                activity.finish();
            }
        }
    }

    private void showNeedPDFViewerDialog() {
        DialogFragment dialogFragment = new DialogFragment(){
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.help_need_pdf_reader_dialog_title);
                builder.setMessage(R.string.help_need_pdf_reader_dialog_message);
                // The dialog cannot be cancelled, so it is only dismissed through one of its
                // buttons. The OK handler falls back to the no-market dialog when no store
                // activity can be started; it dismisses this dialog first, so that its back-stack
                // entry goes before the no-market dialog's is added.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        try {
                            executePDFMarketIntent(activity);
                        } catch (ActivityNotFoundException e) {
                            Log.d(TAG, "Unable to launch to Market activity");
                            showNoMarketDialog();
                        }
                    }
                });

                builder.setNegativeButton(R.string.cancel_button_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //TODO:
                        // warn the user that the application will likely behave abnormally
                        // (if a user guide was not previously downloaded)
                        // because there is no PDF viewer.
                    }
                });

                // Create the AlertDialog object and return it
                return builder.create();
            }
        };
        displayDialog("showNeedPDFViewerDialog", dialogFragment);
    }

    private void showNoMarketDialog() {
        // Shown when the store cannot be opened. Its only button just dismisses it.
        DialogFragment dialogFragment = new DialogFragment(){
            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {
                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.help_no_market_dialog_title);
                builder.setMessage(R.string.help_no_market_dialog_message);
                builder.setCancelable(false);
                builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //TODO:
                        // warn the user that the application will likely behave abnormally
                        // (if a user guide was not previously downloaded)
                        // because there is no PDF viewer.
                    }
                });

                // Create the AlertDialog object and return it
                return builder.create();
            }
        };
        displayDialog("showNoMarketDialog", dialogFragment);
    }

    /**
     * Probes for any activity that can handle the view intent built here. An empty result means no
     * viewer is installed and the guide cannot be shown.
     */
    private boolean isPDFViewerAvailable() {
        PackageManager packageManager = activity.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromParts("http", "localhost/dummy.pdf", null), "application/pdf");
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        return(list.size() > 0);
    }

    /**
     * startActivity throws ActivityNotFoundException when nothing handles the market URI; callers
     * catch it.
     */
    private static void executePDFMarketIntent(Context context) {
        Log.d(TAG, "Executing market intent.");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.adobe.reader"));
        context.startActivity(intent);
    }

    @Override
    public void executeUserGuideIntent(File userGuideFile) {
        Log.d(TAG, "Executing user guide intent.");
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(userGuideFile), "application/pdf");
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showNeedPDFViewerDialog();
        }
    }

    /**
     * Passing false lets a running task finish its current work instead of interrupting its
     * thread. Only the task last stored by viewUserGuide is cancelled.
     */
    public void cancel() {
        if (helpTask != null) {
            helpTask.cancel(false);
        }
    }

    public interface AboutUrlListener {
        /**
         * This method is called when the about URL to be displayed has been determined.
         *
         * @param aboutURL The about URL.  Can be either as local URL, or remote URL.
         */
        void showAboutUrl(String aboutURL);
    }


    public interface IFUTextListener {
        /**
         * This method is called when the IFU text to be displayed has been determined.
         *
         * @param ifuText The HTML text of the IFU.
         */
        void showIfu(String ifuText);
    }

    /**
     * page, width and height go into the query as given: page "x" with 320 by 480 gives
     * ".../calrinor/abc/lighttest/all?type=x&width=320&height=480".
     */
    public String getLightTestURL(String page, int width, int height) {
        String server = ResMDApplication.getCurrentServerConnection().getServer().getBaseURIString();
        String pairingGUID = AppConfiguration.getInstance(activity).getUrlPathName();
        return String.format("%s/calrinor/%s/lighttest/all?type=%s&width=%d&height=%d",
                server,
                pairingGUID,
                page,
                width,
                height
        );
    }

    private String getServerHostedAboutUrl() {
        String server = ResMDApplication.getCurrentServerConnection().getServer().getBaseURIString();
        String pairingGUID = AppConfiguration.getInstance(activity).getUrlPathName();
        return String.format("%s/calrinor/%s/productinfo/android",
                server,
                pairingGUID
                );
    }

    private String getServerHostedIFUUrl() {
        String server = ResMDApplication.getCurrentServerConnection().getServer().getBaseURIString();
        String pairingGUID = AppConfiguration.getInstance(activity).getUrlPathName();
        return String.format("%s/calrinor/%s/ifu/android",
                server,
                pairingGUID
                );
    }

    /**
     * The fragment tag for the location question, used to find and replace a dialog that is
     * already showing.
     */
    private static final String ASK_USER_IF_AMERICAN_DIALOG = "askUserIfAmericanDialog";
}
