package com.jalnetia.resmd.util;

import com.jalnetia.resmd.model.EnhancedStudy;

import java.util.Comparator;

/**
 * Orderings of the studies of an EnhancedStudyList. Names, IDs and modalities sort alphabetically
 * ignoring case; dates and times sort newest first. A missing value sorts last.
 */
public final class StudyComparator {

	public static final Comparator<EnhancedStudy> COMPARE_BY_PATIENT_NAME = new Comparator<EnhancedStudy>() {
		@Override
		public int compare(EnhancedStudy lhs, EnhancedStudy rhs) {
			return compareValues(lhs.getPatientName(), rhs.getPatientName(), false);
		}
	};

	public static final Comparator<EnhancedStudy> COMPARE_BY_PATIENT_ID = new Comparator<EnhancedStudy>() {
		@Override
		public int compare(EnhancedStudy lhs, EnhancedStudy rhs) {
			return compareValues(lhs.getPatientId(), rhs.getPatientId(), false);
		}
	};

	public static final Comparator<EnhancedStudy> COMPARE_BY_MODALITIES_IN_STUDY = new Comparator<EnhancedStudy>() {
		@Override
		public int compare(EnhancedStudy lhs, EnhancedStudy rhs) {
			return compareValues(lhs.getModalitiesInStudy(), rhs.getModalitiesInStudy(), false);
		}
	};

	public static final Comparator<EnhancedStudy> COMPARE_BY_STUDY_DATE = new Comparator<EnhancedStudy>() {
		@Override
		public int compare(EnhancedStudy lhs, EnhancedStudy rhs) {
			return compareValues(lhs.getStudyDate(), rhs.getStudyDate(), true);
		}
	};

	public static final Comparator<EnhancedStudy> COMPARE_BY_STUDY_TIME = new Comparator<EnhancedStudy>() {
		@Override
		public int compare(EnhancedStudy lhs, EnhancedStudy rhs) {
			return compareValues(lhs.getStudyTime(), rhs.getStudyTime(), true);
		}
	};

	private StudyComparator() {
	}

	/**
	 * Compares two values ignoring case, ascending or descending; an empty or missing value sorts
	 * last either way.
	 */
	public static int compareValues(String lhs, String rhs, boolean descending) {
		boolean lhsEmpty = (lhs == null || lhs.length() == 0);
		boolean rhsEmpty = (rhs == null || rhs.length() == 0);
		if (lhsEmpty || rhsEmpty) {
			return (lhsEmpty == rhsEmpty) ? 0 : (lhsEmpty ? 1 : -1);
		}
		int result = lhs.compareToIgnoreCase(rhs);
		return descending ? -result : result;
	}
}
