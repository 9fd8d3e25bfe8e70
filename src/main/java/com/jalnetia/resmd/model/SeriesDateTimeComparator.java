package com.jalnetia.resmd.model;

import java.util.Comparator;

/**
 * Orders series newest first by series date, then series time (DICOM YYYYMMDD and HHMMSS, so
 * string order is time order). A missing date or time sorts after any present one.
 */
public class SeriesDateTimeComparator implements Comparator<Series> {

	@Override
	public int compare(Series lhs, Series rhs) {
		int result = newestFirst(lhs.getSeriesDate(), rhs.getSeriesDate());
		return (result != 0) ? result : newestFirst(lhs.getSeriesTime(), rhs.getSeriesTime());
	}

	private static int newestFirst(String lhs, String rhs) {
		boolean lhsEmpty = (lhs == null || lhs.length() == 0);
		boolean rhsEmpty = (rhs == null || rhs.length() == 0);
		if (lhsEmpty || rhsEmpty) {
			return (lhsEmpty == rhsEmpty) ? 0 : (lhsEmpty ? 1 : -1);
		}
		return rhs.compareTo(lhs);
	}
}
