package com.jalnetia.resmd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.jalnetia.resmd.base.R;

/**
 * This activity presents a simple login dialog 
 */
public class LoginActivity extends SherlockActivity {

	private static String TAG = "LoginActivity";
	
	/**
	 * onCreateDialog builds this dialog once, and onPrepareDialog runs on every showing.
	 */
	private static int LOGIN_DIALOG = 0;
	
	public static final String EXTRA_LOGIN_TITLE = "login_title";
	public static final String EXTRA_LOGIN_USERNAME = "login_username";
	
	private View loginDialogView;

	
	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.login_activity);
		
		// prepare the layout
		loginDialogView = getLayoutInflater().inflate(R.layout.login, null);
		
		// loginDialogView must be inflated first. createLoginDialog uses it as the dialog content,
		// and both exit paths hide the keyboard through its window token.
		showDialog(LOGIN_DIALOG);
	}
	
	/**
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == LOGIN_DIALOG) {
			return createLoginDialog();
		}
		
		// Other ids have no dialog.
		return null;
	}

	/**
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {		
		final AppConfiguration config;
		final boolean autoFill;
		final EditText usernameField;
		final EditText passwordField;
		final Bundle extras;
		String title = null;
		String username = null;
		
		if (id == LOGIN_DIALOG) {
			// handle the window size
			dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, 
		                                 WindowManager.LayoutParams.WRAP_CONTENT);
			
			// prepare the dialog screen - auto-populate as directed by the app configurations
			config = AppConfiguration.getInstance(this);
			// One feature flag controls auto-fill of both the password and the username.
			autoFill = config.hasFeature(AppConfiguration.Feature.AUTO_FILL_CREDENTIALS);
			
			usernameField = (EditText)dialog.findViewById(R.id.usernameField);
			passwordField = (EditText)dialog.findViewById(R.id.passwordField);
	
			// try to auto-populate an empty password field from the app configuration
			if (passwordField.getText().length() == 0 && autoFill) {
				// Reached only when the field is empty and auto-fill is on. In every other case
				// the field is cleared, so a password typed on an earlier showing is never kept.
				passwordField.setText(config.getPassword());
			} else {
				passwordField.setText("");
			}

			// retrieve the Intent buddle... if there is no bundle or an enry
			// for a particular key is missing, use the default value
			extras = this.getIntent().getExtras();
			// Extras are null when the activity was started without any. Title and username then
			// fall back below.
			if (extras != null) {
				title = extras.getString(EXTRA_LOGIN_TITLE);
				username = extras.getString(EXTRA_LOGIN_USERNAME);
			}
		
			// set up the default value specified by the caller or default it
			if (title == null) {
				title = getResources().getString(R.string.login_dialog_title);
			}

			// A username supplied by the caller takes precedence over the configured one, even an
			// empty string.
			if (username == null && autoFill) {
				// use the default value from the configuration				
				username = config.getUsername();
			}

			// set up the UI elements
			dialog.setTitle(title);
			usernameField.setText(username);
	
			// put cursor in password field if the username is already filled in
			if (username != null && username.compareTo("") != 0) {
				// A non-empty username sends focus to the password field; a null or empty one
				// sends it to the username field.
				passwordField.requestFocus();
			} else {
				usernameField.requestFocus();
			}
		}
		
		// handle the soft keyboard - always show it
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		// The soft keyboard mode is applied to every dialog id, not only the login dialog.
		super.onPrepareDialog(id, dialog);
	}
	
	
	/**
	 * Cancel the login operation
	 */
	protected void cancelLogin() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(loginDialogView.getWindowToken(), 0);
		
		// The canceled result carries no data.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Create the dialog widget for login dialog...
	 *   - handle 'Done' and 'Cancel' button clicks
	 */
	private Dialog createLoginDialog() {
		AlertDialog.Builder builder;
		Dialog loginDialog;					// the dialog object being built...
		
		builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.login_dialog_title);
		// Not cancelable, so the dialog cannot be dismissed without a result. Back is handled by
		// the key listener below, which calls cancelLogin.
		builder.setCancelable(false);
		builder.setView(loginDialogView);
		
		builder.setPositiveButton(R.string.sign_in_button_label, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				final EditText usernameText;
				final EditText passwordText;
				
				// read the entered credentials from the dialog
				Dialog clickedDialog = (Dialog)dialog;
								
				usernameText = (EditText)clickedDialog.findViewById(R.id.usernameField);
				passwordText = (EditText)clickedDialog.findViewById(R.id.passwordField);
				
				String userName = usernameText.getText().toString();
				String password = passwordText.getText().toString();
				Intent result = new Intent();
				// The caller reads the credentials under these two extra keys.
				result.putExtra("username", userName);
				result.putExtra("password", password);
				LoginActivity.this.setResult(Activity.RESULT_OK, result);
				
				// handle the soft keyboard disappearing
				InputMethodManager inputManager = (InputMethodManager) LoginActivity.this.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(loginDialogView.getWindowToken(), 0);
				
				// send the result and terminate this activity
				LoginActivity.this.finish();
			}
		});
		
		builder.setNegativeButton(R.string.cancel_button_label, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				LoginActivity.this.cancelLogin();
			}
		});
		
		loginDialog = builder.create();

        loginDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface,
                                 int keyCode, KeyEvent keyEvent) {
            	// if the back key is pressed, then cancel the input;
            	// the search key is consumed
            	boolean result = true;
            	
            	// Returning true consumes the key. Back cancels the login, search is swallowed,
            	// and every other key gets default handling.
            	if (keyCode == KeyEvent.KEYCODE_BACK) {
        			// cancel
        			LoginActivity.this.cancelLogin();
            	} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            		// consume the search key
            		;
            	} else {
            		result = false;
            	}
            	
            	return result;
            }
        });

		return loginDialog;
	}
	
	/**
	 * If the activity go on pause, then it was not 'done', so treat it like a cancel
	 */
	@Override
	protected void onPause() {
		// Sign in and Cancel both call finish() first, so isFinishing is true and their result is
		// kept. Any other pause, such as leaving the app, is reported as a cancel.
		if (!this.isFinishing()) {
			this.cancelLogin();
		}
		
		super.onPause();
	}
	
	/**
	 * When the user touches the screen, notify the application.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Requires the application object to be a ResMDApplication, or the cast fails.
		ResMDApplication app = (ResMDApplication)this.getApplication();
		app.onUserInteraction();
	}
}
