/*
 * Checks that model objects survive a Bundle-to-Parcel round trip and that per-server preferences
 * keep what they store. The round trip includes lists that mix subclasses, and the stored values
 * are a repository list and the last connected server version. The parcel helper serves the first
 * test only. The second test stores preferences through the Robolectric application context, keyed
 * by the Server objects it builds.
 */
package com.jalnetia.resmd.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Parcels and per-server preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelAndroidTest {

	/**
	 * Preferences need a real Context; under the Robolectric runner the application stands in for
	 * the device's.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Cast through ArrayList<?> because the Bundle hands back Parcelables while callers want their
	 * own element type; the cast is unchecked, so a wrong type shows up only when an element is
	 * used.
	 */
	@SuppressWarnings("unchecked")
	private static <T> ArrayList<T> throughParcel(ArrayList<? extends android.os.Parcelable> list) {
		Bundle bundle = new Bundle();
		// Each element is written by its own writeToParcel and rebuilt through its class's
		// CREATOR, so this exercises the model's parcel code, not just the Bundle.
		bundle.putParcelableArrayList("list", new ArrayList<android.os.Parcelable>(list));
		Parcel parcel = Parcel.obtain();
		bundle.writeToParcel(parcel, 0);
		// Writing leaves the position at the end; without rewinding to 0 the read would start past
		// the data.
		parcel.setDataPosition(0);
		// The test's class loader lets the Bundle find the model classes when it rebuilds the
		// elements.
		Bundle read = parcel.readBundle(ModelAndroidTest.class.getClassLoader());
		parcel.recycle();
		return (ArrayList<T>) (ArrayList<?>) read.getParcelableArrayList("list");
	}

	@Test
	public void studiesAndSeriesKeepTheirFieldsThroughAParcel() {
		Study study = new Study();
		study.setPatientName("Doe^Ann");
		study.setPatientID("P1");
		study.setStudyInstanceUID("1.2");
		study.setRepositoryName("R");
		study.setModalitiesInStudy("CT\\MR");
		Exam exam = new Exam();
		exam.setStudiesInExam(new ArrayList<Study>(Arrays.asList(study)));

		// The list holds a plain Study and an Exam; the cast at studies.get(1) fails unless the
		// parcel kept each element's concrete class.
		ArrayList<Study> studies = throughParcel(new ArrayList<Study>(Arrays.asList(study, exam)));
		Study readStudy = studies.get(0);
		assertEquals("Doe^Ann", readStudy.getPatientName());
		assertEquals("P1", readStudy.getPatientID());
		assertEquals("CT\\MR", readStudy.getModalitiesInStudy());
		// The identifier key is not set by hand, so this checks that a derived value survives the
		// round trip.
		assertEquals(study.getIdentifierKey(), readStudy.getIdentifierKey());
		Exam readExam = (Exam) studies.get(1);
		assertEquals("1.2", readExam.getStudiesInExam().get(0).getStudyInstanceUID());
		assertEquals(study.getIdentifierKey(), readExam.getIdentifierKey());

		Series series = new Series();
		// The series takes the study's properties, and the assertion on readSeries expects its
		// identifier key to equal the study's after parcelling.
		series.setPropertiesFromStudy(study);
		series.setSeriesInstanceUID("1.2.3");
		series.setHasKOInstance(true);
		ResmdVolume volume = new ResmdVolume();
		volume.setName("vol1");
		volume.setDepth(40);
		series.getResmdVolumeArrayList().add(volume);
		Instance pdf = new Instance();
		pdf.setSopInstanceUID("1.2.4.1");
		pdf.setEncapsulatedPdf(true);
		TextReport report = new TextReport("text");

		// SeriesHeader, Instance and TextReport all go through a Series list; the instanceof check
		// and the casts below prove each comes back as its own type.
		ArrayList<Series> seriesList = throughParcel(new ArrayList<Series>(Arrays.asList(new SeriesHeader(), series, pdf, report)));
		assertTrue(seriesList.get(0) instanceof SeriesHeader);
		Series readSeries = seriesList.get(1);
		assertEquals("1.2.3", readSeries.getSeriesInstanceUID());
		assertEquals(study.getIdentifierKey(), readSeries.getIdentifierKey());
		assertTrue(readSeries.HasKOInstance());
		assertEquals("vol1", readSeries.getResmdVolumeArrayList().get(0).getName());
		assertEquals(40, readSeries.getResmdVolumeArrayList().get(0).getDepth());
		Instance readPdf = (Instance) seriesList.get(2);
		assertTrue(readPdf.isEncapsulatedPdf());
		assertEquals("1.2.4.1", readPdf.getSopInstanceUID());
		assertEquals("text", ((TextReport) seriesList.get(3)).getReportContent());
	}

	@Test
	public void serverPreferencesKeepTheRepositoryListAndLastServerVersion() {
		Server server = new Server("Lab", "127.0.0.1", 8080, false, false);
		ServerPreferences preferences = ServerPreferencesFactory.get(context, server);
		// A server with nothing stored gives null, not an empty list.
		assertNull(preferences.getRepositoryList());

		preferences.setRepositoryList(new RepositoryList(Arrays.asList(new Repository("Main", false), new Repository("Second", true))));
		// Read back through a new get call, so the value comes from the preferences rather than
		// from the earlier object.
		RepositoryList read = ServerPreferencesFactory.get(context, server).getRepositoryList();
		assertEquals("Main", read.getRepositories().get(0).getName());
		assertFalse(read.getRepositories().get(0).isEnabled());
		assertTrue(read.getRepositories().get(1).isEnabled());
		// Another name and port give separate preferences, so nothing leaks across servers.
		assertNull(ServerPreferencesFactory.get(context, new Server("Other", "127.0.0.1", 9090, false, false)).getRepositoryList());

		VersionCompatibility compatibility = new VersionCompatibility("7.2");
		server.setProtocol("2.2");
		server.setReleaseVersion("7.1");
		// With no version stored yet this counts as changed. After storing, the same 7.1 is
		// unchanged, and moving the release to 7.3 counts as changed again.
		assertTrue(compatibility.checkIfServerVersionChanged(context, server));
		compatibility.setLastConnectedServerVersion(context, server);
		assertFalse(compatibility.checkIfServerVersionChanged(context, server));
		server.setReleaseVersion("7.3");
		assertTrue(compatibility.checkIfServerVersionChanged(context, server));
	}
}
