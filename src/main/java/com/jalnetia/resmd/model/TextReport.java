package com.jalnetia.resmd.model;

import android.os.Parcel;

/**
 * A report given as plain text with "\n" line ends.
 */
public class TextReport extends Report {

	private String reportContent;

	/**
	 * For the parcel only.
	 */
	private TextReport() {
	}

	public TextReport(String reportContent) {
		this.reportContent = reportContent;
	}

	public String getReportContent() {
		return reportContent;
	}

	@Override
	protected void writeFields(Parcel dest) {
		super.writeFields(dest);
		dest.writeString(reportContent);
	}

	@Override
	protected void readFields(Parcel in) {
		super.readFields(in);
		reportContent = in.readString();
	}
}
