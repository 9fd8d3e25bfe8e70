/*
 * Reads the configuration through the AppConfiguration singleton and checks one feature on and one
 * off. tearDown nulls the instance, so a later test reads the file again.
 */
package com.jalnetia.resmd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.jalnetia.resmd.AppConfiguration.Feature;

/**
 * The shipped configuration (res/raw/configuration.xml) is read through XStream and answers
 * feature queries.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConfigurationTest {

	@After
	public void tearDown() {
		AppConfiguration.nullInstance();
	}

	@Test
	public void readsFeaturesFromRawConfiguration() {
		AppConfiguration config = AppConfiguration.getInstance(RuntimeEnvironment.getApplication());
		assertTrue(config.hasFeature(Feature.GROUP_BY_EXAM));
		assertFalse(config.hasFeature(Feature.RESTRICTED_URL_LAUNCH_MODE));
	}
}
