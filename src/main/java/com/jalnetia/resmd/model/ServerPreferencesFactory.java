package com.jalnetia.resmd.model;

import android.content.Context;

/**
 * Gives the preferences of a server. A server is known by its host and port, so the same address
 * shares its preferences whether it was stored, launched from a URL or offered as a demo server.
 */
public final class ServerPreferencesFactory {

	private ServerPreferencesFactory() {
	}

	public static ServerPreferences get(Context context, Server server) {
		String name = "ServerPreferences_" + server.getHostName() + "_" + server.getPort();
		return new ServerPreferences(context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE));
	}
}
