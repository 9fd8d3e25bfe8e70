package com.jalnetia.resmd;

/**
 * This interface is used to handle the result of a LoginActivity
 */
public interface LoginCallback {

	/**
	 * Handle completion of the LoginActivity
	 * @param didLogin whether the login succeeded
	 */
	public void onLogin(boolean didLogin);
}
