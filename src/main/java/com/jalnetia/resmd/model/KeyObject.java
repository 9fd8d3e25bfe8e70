package com.jalnetia.resmd.model;

import java.util.List;

/**
 * One key object (KO) instance of a study, with the instances it references.
 */
public class KeyObject {

	private final String seriesInstanceUID;
	private final List<ReferencedInstance> referencedInstanceList;

	/**
	 * @param seriesInstanceUID
	 *            the UID of the key object's own series
	 * @param referencedInstanceList
	 *            the referenced instances, not null
	 */
	public KeyObject(String seriesInstanceUID, List<ReferencedInstance> referencedInstanceList) {
		this.seriesInstanceUID = seriesInstanceUID;
		this.referencedInstanceList = referencedInstanceList;
	}

	public String getSeriesInstanceUID() {
		return seriesInstanceUID;
	}

	/**
	 * Never null.
	 */
	public List<ReferencedInstance> getReferencedInstanceList() {
		return referencedInstanceList;
	}

	/**
	 * The number of referenced instances as a decimal string, "0" when there are none.
	 */
	public String getNumberReferencedInstances() {
		return Integer.toString(referencedInstanceList.size());
	}
}
