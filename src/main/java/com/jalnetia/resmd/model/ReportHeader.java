package com.jalnetia.resmd.model;

import android.os.Parcel;

/**
 * The section header over the reports of a series list. It carries the study UID, repository and
 * patient name of the rows below it.
 */
public class ReportHeader extends Report {

	private String label;

	public ReportHeader() {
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
