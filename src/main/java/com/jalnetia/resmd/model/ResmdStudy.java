package com.jalnetia.resmd.model;

import org.jdom.Element;

import java.util.ArrayList;

/**
 * A study as the imaging server's app state lists it under
 * /StudyManager/PatientList/Patient/StudyList/Study: its series are the "Series" children of its
 * "SeriesList" child.
 * 
 * <pre>
 * &lt;Study&gt;&lt;SeriesList&gt;&lt;Series&gt;...&lt;/Series&gt;&lt;/SeriesList&gt;&lt;/Study&gt;
 * </pre>
 */
public class ResmdStudy {

	private final ArrayList<ResmdSeries> resmdSeriesArrayList = new ArrayList<ResmdSeries>();

	/**
	 * A null element or one without a series list gives no series.
	 */
	public ResmdStudy(Element study) {
		Element seriesList = (study != null) ? study.getChild("SeriesList") : null;
		if (seriesList != null) {
			for (Object series : seriesList.getChildren("Series")) {
				resmdSeriesArrayList.add(new ResmdSeries((Element) series));
			}
		}
	}

	/**
	 * Never null.
	 */
	public ArrayList<ResmdSeries> getResmdSeriesArrayList() {
		return resmdSeriesArrayList;
	}
}
