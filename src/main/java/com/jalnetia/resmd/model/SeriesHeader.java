package com.jalnetia.resmd.model;

/**
 * The section header over the image series of a series list. It carries the study UID, repository
 * and patient name of the rows below it.
 */
public class SeriesHeader extends Series {

	/**
	 * The header row's text follows from its class, so the label is not kept.
	 */
	public void setLabel(String label) {
	}
}
