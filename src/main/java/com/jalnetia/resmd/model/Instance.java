package com.jalnetia.resmd.model;

import android.os.Parcel;

/**
 * A single instance listed as a row of the series list, namely an encapsulated PDF document of the
 * study (isEncapsulatedPdf). It is not a Report: the row shows the PDF icon, and selecting it
 * downloads the document and opens it.
 */
public class Instance extends Series {

	private String sopInstanceUID;

	public Instance() {
	}

	public String getSopInstanceUID() {
		return sopInstanceUID;
	}

	public void setSopInstanceUID(String sopInstanceUID) {
		this.sopInstanceUID = sopInstanceUID;
	}

	@Override
	protected void writeFields(Parcel dest) {
		super.writeFields(dest);
		dest.writeString(sopInstanceUID);
	}

	@Override
	protected void readFields(Parcel in) {
		super.readFields(in);
		sopInstanceUID = in.readString();
	}
}
