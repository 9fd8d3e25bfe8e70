/*
 * Tests exam grouping and the sectioned study list on the plain JVM. Grouping merges studies
 * sharing one key into an Exam that summarises them. EnhancedStudyList puts a header before loaded
 * studies and one before search results. It marks loaded studies, sorts results by a field and
 * replaces results while keeping loaded entries.
 */
package com.jalnetia.resmd.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalnetia.resmd.ExamGroupingUtil;
import com.jalnetia.resmd.model.EnhancedStudyHeader.HeaderType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Exam grouping and the sections of the study list.
 */
public class StudyListRulesTest {

	/**
	 * Builds a study with just the fields that grouping and sorting read.
	 */
	private static Study study(String repository, String uid, String name, String date, String modalities) {
		Study study = new Study();
		study.setRepositoryName(repository);
		study.setStudyInstanceUID(uid);
		study.setPatientName(name);
		study.setStudyDate(date);
		study.setModalitiesInStudy(modalities);
		return study;
	}

	@Test
	public void groupsStudiesOfOneKeyIntoOneExamAndLeavesSingleStudiesAlone() {
		// Without exam mode the key is repository + study UID; three answers share one key.
		Study a1 = study("R", "1.1", "Doe^Ann", "20200105", "MR");
		Study a2 = study("R", "1.1", "Doe^Ann", "20200101", "CT");
		Study a3 = study("R", "1.1", "Doe^Ann", "20200103", "CT\\PT");
		Study single = study("R", "2.2", "Roe^Bob", "20200102", "US");

		// The input order a1, single, a2, a3 differs from date order, so the exam's study order
		// below must come from sorting.
		List<Study> grouped = ExamGroupingUtil.groupStudiesByExam(new ArrayList<Study>(Arrays.asList(a1, single, a2, a3)));

		assertEquals(2, grouped.size());
		// The test does not fix where the exam lands in the result, so it is found by type.
		Exam exam = (Exam) (grouped.get(0) instanceof Exam ? grouped.get(0) : grouped.get(1));
		Study other = (grouped.get(0) == exam) ? grouped.get(1) : grouped.get(0);
		assertSame(single, other);
		// Studies in the exam run by date ascending: 0101, 0103, 0105 gives a2, a3, a1. The exam's
		// date is the latest one, 20200105. Modalities join in that order with CT kept once: CT,
		// then CT\PT adds PT, then MR.
		assertEquals(Arrays.asList(a2, a3, a1), exam.getStudiesInExam());
		assertEquals(a1.getIdentifierKey(), exam.getIdentifierKey());
		assertEquals("20200105", exam.getStudyDate());
		assertEquals("CT\\PT\\MR", exam.getModalitiesInStudy());
		assertEquals("Doe^Ann", exam.getPatientName());
	}

	/**
	 * Uses the uid as the identifier key too, so marking and replacing can find a study by it.
	 */
	private static Study keyed(String key, String name) {
		Study study = study("R", key, name, "20200101", "CT");
		study.setIdentifierKey(key);
		return study;
	}

	@Test
	public void studyListAddsHeadersMarksLoadedSortsAndReplacesResults() {
		Study carl = keyed("k1", "Carl");
		Study anna = keyed("k2", "Anna");
		Study bert = keyed("k3", "bert");
		EnhancedStudyList list = new EnhancedStudyList(new ArrayList<Study>(Arrays.asList(carl, anna, bert)), false, false);

		// "K2" marks the study keyed "k2", so the match here does not depend on case.
		list.findAndMarkLoadedStudy("K2");
		list.sortLoadedStudiesAndAddHeaders();
		List<EnhancedStudy> entries = list.getStudyList();
		// Five entries: loaded header, anna, results header, carl, bert.
		assertEquals(5, entries.size());
		assertEquals(HeaderType.LoadedStudies, ((EnhancedStudyHeader) entries.get(0)).headerType());
		assertSame(anna, entries.get(1).getStudy());
		assertTrue(entries.get(1).isLoaded());
		assertEquals(HeaderType.SearchResults, ((EnhancedStudyHeader) entries.get(2)).headerType());

		// The lower-case field name still sorts by patient name, and "bert" lands before "Carl",
		// so letter case is ignored. entries is read again without a new getStudyList call, so the
		// sort shows through the same list.
		list.sortStudyListByField("patientname");
		assertSame(bert, entries.get(3).getStudy());
		assertSame(carl, entries.get(4).getStudy());

		// The loaded study found again is not repeated among the results.
		Study dora = keyed("k4", "Dora");
		// The loaded study comes back as a new object with key k2; the original anna stays in the
		// loaded section and the result is not shown twice. Passing true gives the
		// incomplete-results header, and dora is not marked loaded.
		list.replaceSearchResults(new ArrayList<Study>(Arrays.asList(keyed("k2", "Anna"), dora)), true);
		entries = list.getStudyList();
		assertEquals(4, entries.size());
		assertSame(anna, entries.get(1).getStudy());
		assertEquals(HeaderType.IncompleteSearchResults, ((EnhancedStudyHeader) entries.get(2)).headerType());
		assertSame(dora, entries.get(3).getStudy());
		assertFalse(entries.get(3).isLoaded());

		// With no results the list keeps the loaded header, anna and a NoSearchResults header.
		list.replaceSearchResults(new ArrayList<Study>(), false);
		assertEquals(3, list.getStudyList().size());
		assertEquals(HeaderType.NoSearchResults, ((EnhancedStudyHeader) list.getStudyList().get(2)).headerType());
	}

	@Test
	public void withNoStudyLoadedTheResultsHeaderAtIndexOneIsFound() {
		Study carl = keyed("k1", "Carl");
		Study anna = keyed("k2", "Anna");
		// Nothing is marked loaded here, so only the headers and results matter.
		EnhancedStudyList list = new EnhancedStudyList(new ArrayList<Study>(Arrays.asList(carl, anna)), false, false);
		list.sortLoadedStudiesAndAddHeaders();
		list.sortStudyListByField("PatientName");
		// Even with no loaded study two entries come before the results, so anna sorts to index 2.
		assertSame(anna, list.getStudyList().get(2).getStudy());

		list.replaceSearchResults(new ArrayList<Study>(Arrays.asList(keyed("k3", "Dora"))), false);
		assertEquals(3, list.getStudyList().size());
		// Three entries: the first header, the results header at index 1 and Dora; replacing must
		// find the results header there rather than after a loaded section.
		assertEquals(HeaderType.SearchResults, ((EnhancedStudyHeader) list.getStudyList().get(1)).headerType());
	}
}
