/*
 * Holds a report as a web page URL. Study's CREATOR rebuilds it through the private constructor,
 * and then readFields reads the inherited fields before the URL.
 */
package com.jalnetia.resmd.model;

import android.os.Parcel;

import java.net.URL;

/**
 * A report shown as a web page.
 */
public class URLReport extends Report {

	private URL reportURL;

	/**
	 * For the parcel only.
	 */
	private URLReport() {
	}

	public URLReport(URL reportURL) {
		this.reportURL = reportURL;
	}

	public URL getReportURL() {
		return reportURL;
	}

	@Override
	protected void writeFields(Parcel dest) {
		super.writeFields(dest);
		// URL is Serializable, so it needs no parcel form of its own.
		dest.writeSerializable(reportURL);
	}

	@Override
	protected void readFields(Parcel in) {
		super.readFields(in);
		reportURL = (URL) in.readSerializable();
	}
}
