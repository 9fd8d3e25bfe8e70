package com.jalnetia.resmd.model;

/**
 * A report listed with the series of its study. Report rows show the patient attributes, so the
 * loader copies them from the study with setPropertiesFromStudy.
 */
public abstract class Report extends Series {

	private int priority;

	/**
	 * @param priority the priority a structured report document gives the report
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}
}
