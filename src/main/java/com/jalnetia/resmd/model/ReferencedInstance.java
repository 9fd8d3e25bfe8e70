/*
 * Pairs the series UID and SOP instance UID that a key object points at; both are fixed at
 * construction and only read back through the getters.
 */
package com.jalnetia.resmd.model;

/**
 * An instance referenced by a key object.
 */
public class ReferencedInstance {

	private final String seriesInstanceUID;
	private final String sopInstanceUID;

	public ReferencedInstance(String seriesInstanceUID, String sopInstanceUID) {
		this.seriesInstanceUID = seriesInstanceUID;
		this.sopInstanceUID = sopInstanceUID;
	}

	public String getSeriesInstanceUID() {
		return seriesInstanceUID;
	}

	public String getSOPInstanceUID() {
		return sopInstanceUID;
	}
}
