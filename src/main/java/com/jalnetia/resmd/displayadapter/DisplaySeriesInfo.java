/*
 * Pairs a Series with a set of KO-referenced instance strings so both travel in one object. The
 * adapter's row click handler builds one and passes it to the open-series callback. The
 * no-argument constructor leaves both null.
 */
package com.jalnetia.resmd.displayadapter;

import com.jalnetia.resmd.model.Series;

import java.util.HashSet;

public class DisplaySeriesInfo {

	private Series series;
	private HashSet<String> koReferencedInstances;
	
	public DisplaySeriesInfo() {
		this.series = null;
		this.koReferencedInstances = null;
	}

	public DisplaySeriesInfo(Series newSeries, HashSet<String> newReferencedInstances) {
		this.series = newSeries;
		this.koReferencedInstances = newReferencedInstances;
	}
	
	public void setSeries(Series newSeries) {
		this.series = newSeries;
	}
	
	public Series getSeries() {
		return this.series;
	}

	public void setKOReferencedInstances(HashSet<String> newReferencedInstances) {
		this.koReferencedInstances = newReferencedInstances;
	}
	
	public HashSet<String> getKOReferencedInstances() {
		return this.koReferencedInstances;
	}
}
