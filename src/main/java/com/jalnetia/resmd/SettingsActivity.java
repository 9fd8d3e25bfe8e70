package com.jalnetia.resmd;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.jalnetia.resmd.AppConfiguration.Feature;
import com.jalnetia.resmd.base.R;

import calrinor.util.StringUtil;

/**
 * The settings screen: every preference the app reads, stored in the default shared preferences
 * under the ResMDConstants PREF_KEY_* keys.
 */
public class SettingsActivity extends SherlockPreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		AppConfiguration config = AppConfiguration.getInstance(getBaseContext());
		// The thumbnail default is the configuration's, so it cannot be given in the XML.
		CheckBoxPreference showThumbnails = (CheckBoxPreference) findPreference(ResMDConstants.PREF_KEY_SHOW_THUMBNAILS);
		if (!getPreferenceManager().getSharedPreferences().contains(ResMDConstants.PREF_KEY_SHOW_THUMBNAILS)) {
			showThumbnails.setChecked(config.isShowingThumbnailsByDefault());
		}
		// Demo servers are listed only in demo mode with a demo server list URL.
		if (!config.hasFeature(Feature.DEMO_MODE) || StringUtil.isNullOrEmpty(config.getDemoModeURL())) {
			PreferenceCategory workflow = (PreferenceCategory) findPreference(ResMDConstants.PREF_KEY_CATEGORY_WORKFLOW);
			workflow.removePreference(findPreference(ResMDConstants.PREF_KEY_SHOW_DEMO_SERVERS));
		}
	}

	/**
	 * Touches restart the application's inactivity timer, as on every other screen.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		((ResMDApplication) getApplication()).onUserInteraction();
	}
}
