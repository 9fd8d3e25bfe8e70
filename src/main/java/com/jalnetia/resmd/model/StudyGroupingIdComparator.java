package com.jalnetia.resmd.model;

import java.util.Comparator;

/**
 * Orders studies by identifier key, so that studies of one exam become neighbours, and within one
 * key by study date and time, oldest first (a missing value first).
 */
public class StudyGroupingIdComparator implements Comparator<Study> {

	@Override
	public int compare(Study lhs, Study rhs) {
		int result = lhs.getIdentifierKey().compareTo(rhs.getIdentifierKey());
		if (result == 0) {
			result = orEmpty(lhs.getStudyDate()).compareTo(orEmpty(rhs.getStudyDate()));
		}
		if (result == 0) {
			result = orEmpty(lhs.getStudyTime()).compareTo(orEmpty(rhs.getStudyTime()));
		}
		return result;
	}

	private static String orEmpty(String value) {
		return (value == null) ? "" : value;
	}
}
