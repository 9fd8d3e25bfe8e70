/*
 * Tests two version and repository rules on the plain JVM, without the Robolectric runner. One
 * merges a stored repository list with the server's list; the other ranks a client version against
 * a server's protocol and release or its legacy version.
 */
package com.jalnetia.resmd.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalnetia.resmd.model.VersionCompatibility.CompatibilityResult;

import java.util.Arrays;

import org.junit.Test;

/**
 * Repository merge and version compatibility.
 */
public class ServerRulesTest {

	@Test
	public void mergeKeepsUserChoicesForTheServersRepositories() {
		RepositoryList stored = new RepositoryList(Arrays.asList(new Repository("Main", false), new Repository("Old", false)));
		RepositoryList server = new RepositoryList(Arrays.asList(new Repository("New", true), new Repository("Main", true)));

		// The expected result takes its members and order from the server's list (New, Main) and
		// drops Old. Main keeps the stored disabled choice even though the server says enabled,
		// while New takes the server's value. The last assertion shows the stored list is left at
		// two entries.
		RepositoryList merged = stored.merge(server);

		assertEquals(2, merged.getRepositories().size());
		assertEquals("New", merged.getRepositories().get(0).getName());
		assertTrue(merged.getRepositories().get(0).isEnabled());
		assertEquals("Main", merged.getRepositories().get(1).getName());
		assertFalse(merged.getRepositories().get(1).isEnabled());
		assertEquals(2, stored.getRepositories().size());
	}

	/**
	 * Builds a server with only the version fields set; a null leaves that kind of version absent
	 * for the case.
	 */
	private static Server server(String protocol, String release, String legacy) {
		Server server = new Server("s", "127.0.0.1", 8080, false, false);
		server.setProtocol(protocol);
		server.setReleaseVersion(release);
		server.setLegacySoftwareVersion(legacy);
		return server;
	}

	@Test
	public void comparesClientWithServerVersions() {
		// Client 7.2.1. Protocol 2.1 against 7.3 ranks older, so protocol outweighs release. 7.10
		// ranks newer than 7.2.1, which a plain string comparison would reverse, so components
		// compare as numbers. Legacy 4.5 is compatible and 3.9 is not.
		VersionCompatibility compatibility = new VersionCompatibility("7.2.1");

		assertEquals(CompatibilityResult.COMPATIBLE, compatibility.checkClientServerCompatibility(server("2.2", "7.2.1", null)));
		assertEquals(CompatibilityResult.COMPATIBLE_OLDER_SERVER, compatibility.checkClientServerCompatibility(server("2.1", "7.3", null)));
		assertEquals(CompatibilityResult.COMPATIBLE_OLDER_SERVER, compatibility.checkClientServerCompatibility(server(null, null, "4.5")));
		assertEquals(CompatibilityResult.COMPATIBLE_NEWER_SERVER, compatibility.checkClientServerCompatibility(server("2.2", "7.10", null)));
		assertEquals(CompatibilityResult.INCOMPATIBLE, compatibility.checkClientServerCompatibility(server("3.0", "8.0", null)));
		assertEquals(CompatibilityResult.INCOMPATIBLE, compatibility.checkClientServerCompatibility(server(null, null, "3.9")));
		try {
			// With no version at all the call must throw; if it returns, assertTrue(false) fails
			// the test.
			compatibility.checkClientServerCompatibility(server(null, null, null));
			assertTrue("no exception", false);
		} catch (IllegalArgumentException e) {
			// expected: no version to compare
		}

		assertTrue(VersionCompatibility.doesServerUseLegacyGuidFormat(server(null, null, "4.5")));
		// Ambient light support starts between 2.0/7.0 and 2.1/7.1; regulatory queries are still
		// unsupported at 2.1/7.1.
		assertFalse(VersionCompatibility.doesServerSupportAmbientLightTest(server("2.0", "7.0", null)));
		assertTrue(VersionCompatibility.doesServerSupportAmbientLightTest(server("2.1", "7.1", null)));
		assertFalse(compatibility.doesServerSupportRegulatoryQueries(server("2.1", "7.1", null)));
	}
}
