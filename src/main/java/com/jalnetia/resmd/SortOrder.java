package com.jalnetia.resmd;

import com.jalnetia.resmd.base.R;
import com.jalnetia.resmd.model.Study;
import com.jalnetia.resmd.util.StudyComparator;

import java.util.Comparator;

/**
 * Orderings of the search results, one per radio button of the search header's sort group.
 * DATE lists the newest study first (date, then time); PATIENT_NAME sorts names alphabetically
 * ignoring case, a patient's studies newest first. Missing values sort last.
 */
public enum SortOrder {

	DATE(R.id.search_sort_by_date, new Comparator<Study>() {
		@Override
		public int compare(Study lhs, Study rhs) {
			int result = StudyComparator.compareValues(lhs.getStudyDate(), rhs.getStudyDate(), true);
			return (result != 0) ? result : StudyComparator.compareValues(lhs.getStudyTime(), rhs.getStudyTime(), true);
		}
	}),

	PATIENT_NAME(R.id.search_sort_by_patient_name, new Comparator<Study>() {
		@Override
		public int compare(Study lhs, Study rhs) {
			int result = StudyComparator.compareValues(lhs.getPatientName(), rhs.getPatientName(), false);
			return (result != 0) ? result : DATE.getComparator().compare(lhs, rhs);
		}
	});

	private final int radioButtonId;
	private final Comparator<Study> comparator;

	private SortOrder(int radioButtonId, Comparator<Study> comparator) {
		this.radioButtonId = radioButtonId;
		this.comparator = comparator;
	}

	/**
	 * The view id of this order's radio button.
	 */
	public int getRadioButtonId() {
		return radioButtonId;
	}

	public Comparator<? super Study> getComparator() {
		return comparator;
	}

	/**
	 * The order of the radio button with the given view id; DATE for an unknown id.
	 */
	public static SortOrder valueForRadioButtonId(int checkedId) {
		for (SortOrder sortOrder : values()) {
			if (sortOrder.radioButtonId == checkedId) {
				return sortOrder;
			}
		}
		return DATE;
	}
}
