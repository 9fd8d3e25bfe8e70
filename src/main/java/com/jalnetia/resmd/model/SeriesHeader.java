package com.jalnetia.resmd.model;

import android.os.Parcel;

/**
 * The section header over the image series of a series list. It carries the study UID, repository
 * and patient name of the rows below it.
 */
public class SeriesHeader extends Series {

	private String label;

	public SeriesHeader() {
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	protected void writeFields(Parcel dest) {
		super.writeFields(dest);
		dest.writeString(label);
	}

	@Override
	protected void readFields(Parcel in) {
		super.readFields(in);
		label = in.readString();
	}
}
