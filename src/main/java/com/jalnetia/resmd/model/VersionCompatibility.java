package com.jalnetia.resmd.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Compares this client with a connected server. A current server states its protocol level
 * ("major.minor") and its release version; a legacy server states only a legacy software version.
 * <ul>
 * <li>A protocol of another major level than {@link #CLIENT_PROTOCOL} is incompatible.</li>
 * <li>Otherwise the lower or higher protocol minor level makes the server older or newer; at the
 * same level the server's release version is compared with the client version the same way, and
 * equal (or no release version) is COMPATIBLE.</li>
 * <li>A legacy server is an older server from {@link #MINIMUM_LEGACY_VERSION} on, and incompatible
 * below it.</li>
 * </ul>
 * Versions are compared by their dot-separated numeric parts ("2.10" is above "2.9", "2" equals
 * "2.0"); each part must start with a digit.
 */
public class VersionCompatibility {

	public enum CompatibilityResult {
		INCOMPATIBLE,
		COMPATIBLE_OLDER_SERVER,
		COMPATIBLE,
		COMPATIBLE_NEWER_SERVER
	}

	/**
	 * The protocol level this client speaks.
	 */
	private static final String CLIENT_PROTOCOL = "2.2";

	/**
	 * The oldest legacy server software this client works with.
	 */
	private static final String MINIMUM_LEGACY_VERSION = "4.0";

	/**
	 * The protocol level from which servers offer the ambient light test.
	 */
	private static final String AMBIENT_LIGHT_TEST_PROTOCOL = "2.1";

	/**
	 * The protocol level from which servers host the user guide, IFU and about pages.
	 */
	private static final String REGULATORY_QUERIES_PROTOCOL = "2.2";

	private static final String PREFERENCES_NAME = "VersionCompatibility";

	private final String clientVersion;

	/**
	 * @param clientVersion
	 *            this client's release version, for example "7.2.1"
	 */
	public VersionCompatibility(String clientVersion) {
		if (clientVersion == null) {
			throw new IllegalArgumentException("No client version");
		}
		this.clientVersion = clientVersion;
	}

	/**
	 * @throws IllegalArgumentException
	 *             when the server gave no version or one that cannot be read
	 */
	public CompatibilityResult checkClientServerCompatibility(Server server) {
		if (server == null) {
			throw new IllegalArgumentException("No server");
		}
		if (server.getProtocol() != null) {
			int[] serverProtocol = parse(server.getProtocol());
			int[] clientProtocol = parse(CLIENT_PROTOCOL);
			if (serverProtocol[0] != clientProtocol[0]) {
				return CompatibilityResult.INCOMPATIBLE;
			}
			int order = compare(serverProtocol, clientProtocol);
			if (order == 0 && server.getReleaseVersion() != null) {
				order = compare(parse(server.getReleaseVersion()), parse(clientVersion));
			}
			return (order < 0) ? CompatibilityResult.COMPATIBLE_OLDER_SERVER
					: (order > 0) ? CompatibilityResult.COMPATIBLE_NEWER_SERVER : CompatibilityResult.COMPATIBLE;
		}
		if (server.getLegacySoftwareVersion() != null) {
			return (compare(parse(server.getLegacySoftwareVersion()), parse(MINIMUM_LEGACY_VERSION)) < 0)
					? CompatibilityResult.INCOMPATIBLE : CompatibilityResult.COMPATIBLE_OLDER_SERVER;
		}
		throw new IllegalArgumentException("The server gave no version");
	}

	/**
	 * True when the server's versions differ from those stored for it (by address) at the last
	 * connection, or none were stored.
	 */
	public boolean checkIfServerVersionChanged(Context context, Server server) {
		String stored = preferences(context).getString(preferenceKey(server), null);
		return !serverVersion(server).equals(stored);
	}

	/**
	 * Stores the server's present versions as its last connected versions.
	 */
	public void setLastConnectedServerVersion(Context context, Server server) {
		preferences(context).edit().putString(preferenceKey(server), serverVersion(server)).commit();
	}

	/**
	 * Whether the server hosts the user guide, IFU and about pages for this client.
	 */
	public boolean doesServerSupportRegulatoryQueries(Server server) {
		return isProtocolAtLeast(server, REGULATORY_QUERIES_PROTOCOL);
	}

	/**
	 * Legacy servers expect view GUIDs in upper case.
	 */
	public static boolean doesServerUseLegacyGuidFormat(Server server) {
		return server != null && server.getProtocol() == null && server.getLegacySoftwareVersion() != null;
	}

	public static boolean doesServerSupportAmbientLightTest(Server server) {
		return isProtocolAtLeast(server, AMBIENT_LIGHT_TEST_PROTOCOL);
	}

	/**
	 * False for a legacy server, an unknown protocol or one that cannot be read.
	 */
	private static boolean isProtocolAtLeast(Server server, String level) {
		if (server == null || server.getProtocol() == null) {
			return false;
		}
		try {
			return compare(parse(server.getProtocol()), parse(level)) >= 0;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private static String preferenceKey(Server server) {
		return "LastServerVersion:" + server.getHostName() + ":" + server.getPort();
	}

	private static String serverVersion(Server server) {
		return server.getProtocol() + "|" + server.getReleaseVersion() + "|" + server.getLegacySoftwareVersion();
	}

	/**
	 * The numeric parts of a version: "7.2.1-beta" gives 7, 2, 1.
	 */
	private static int[] parse(String version) {
		String[] parts = version.trim().split("\\.");
		int[] numbers = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			int end = 0;
			while (end < parts[i].length() && Character.isDigit(parts[i].charAt(end))) {
				end++;
			}
			if (end == 0 || end > 9) {
				throw new IllegalArgumentException("Unreadable version: " + version);
			}
			numbers[i] = Integer.parseInt(parts[i].substring(0, end));
		}
		return numbers;
	}

	private static int compare(int[] lhs, int[] rhs) {
		for (int i = 0; i < Math.max(lhs.length, rhs.length); i++) {
			int l = (i < lhs.length) ? lhs[i] : 0;
			int r = (i < rhs.length) ? rhs[i] : 0;
			if (l != r) {
				return (l < r) ? -1 : 1;
			}
		}
		return 0;
	}
}
