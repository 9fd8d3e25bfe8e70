package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * The session inactivity timers of the server's configuration.
 */
@XStreamAlias("InactivityTimers")
public class InactivityTimers {

	@XStreamAlias("LogoutTimer")
	private int logoutTimer;

	/**
	 * Minutes without user interaction after which the session ends.
	 */
	public int getLogoutTimer() {
		return logoutTimer;
	}
}
