package com.jalnetia.resmd.model;

import android.os.Parcel;

/**
 * A report listed with the series of its study. Report rows show the patient attributes, so the
 * loader copies them from the study with setPropertiesFromStudy.
 */
public abstract class Report extends Series {

	private int priority;

	/**
	 * The priority a structured report document gives the report.
	 */
	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	@Override
	protected void writeFields(Parcel dest) {
		super.writeFields(dest);
		dest.writeInt(priority);
	}

	@Override
	protected void readFields(Parcel in) {
		super.readFields(in);
		priority = in.readInt();
	}
}
