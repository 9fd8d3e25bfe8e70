package com.jalnetia.resmd.model;

import com.jalnetia.resmd.util.StudyComparator;

import java.util.Comparator;

/**
 * Orders series newest first by series date, then series time (DICOM YYYYMMDD and HHMMSS, so
 * string order is time order). A missing date or time sorts after any present one.
 */
public class SeriesDateTimeComparator implements Comparator<Series> {

	@Override
	public int compare(Series lhs, Series rhs) {
		int result = StudyComparator.compareValues(lhs.getSeriesDate(), rhs.getSeriesDate(), true);
		return (result != 0) ? result : StudyComparator.compareValues(lhs.getSeriesTime(), rhs.getSeriesTime(), true);
	}
}
