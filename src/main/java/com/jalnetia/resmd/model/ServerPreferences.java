package com.jalnetia.resmd.model;

import android.content.SharedPreferences;

/**
 * The preferences of one server, kept in its own SharedPreferences file. Obtained from
 * ServerPreferencesFactory.
 */
public class ServerPreferences {

	private static final String KEY_REPOSITORY_LIST = "RepositoryList";

	private final SharedPreferences preferences;

	ServerPreferences(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	/**
	 * The stored repository list with the user's choices, or null when none was saved.
	 */
	public RepositoryList getRepositoryList() {
		String xml = preferences.getString(KEY_REPOSITORY_LIST, null);
		return (xml != null) ? RepositoryList.fromXML(xml) : null;
	}

	/**
	 * Null removes the stored list.
	 */
	public void setRepositoryList(RepositoryList repositoryList) {
		SharedPreferences.Editor editor = preferences.edit();
		if (repositoryList == null) {
			editor.remove(KEY_REPOSITORY_LIST);
		} else {
			editor.putString(KEY_REPOSITORY_LIST, repositoryList.toXML());
		}
		editor.commit();
	}
}
