package com.jalnetia.resmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jalnetia.util.Log;

/**
 * Base of the screens that belong to a server session. Every user interaction restarts the
 * application's inactivity timer, and the screen closes when the session times out. The timeout
 * receiver is registered from onCreate to onDestroy, so a screen in the background closes as well.
 */
public abstract class ExpiringSessionActivity extends SherlockFragmentActivity {

	private static final String TAG = "ExpiringSessionActivity";

	private final BroadcastReceiver timeoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "Session timed out, closing " + ExpiringSessionActivity.this.getClass().getSimpleName());
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(timeoutReceiver, new IntentFilter(ResMDApplication.ACTION_INACTIVITY_TIMEOUT));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(timeoutReceiver);
		super.onDestroy();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		((ResMDApplication) getApplication()).onUserInteraction();
	}
}
