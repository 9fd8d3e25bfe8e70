package com.jalnetia.resmd.model;

import org.jdom.Element;

import java.util.ArrayList;

/**
 * A series of a ResmdStudy: the "SeriesInstanceUid" child and the "Volume" children of its
 * "VolumeList" child, each read by ResmdVolume(Element).
 * 
 * <pre>
 * &lt;Series&gt;&lt;SeriesInstanceUid&gt;1.2.3&lt;/SeriesInstanceUid&gt;&lt;VolumeList&gt;&lt;Volume&gt;...&lt;/Volume&gt;&lt;/VolumeList&gt;&lt;/Series&gt;
 * </pre>
 */
public class ResmdSeries {

	private final String seriesInstanceUid;
	private final ArrayList<ResmdVolume> resmdVolumeArrayList = new ArrayList<ResmdVolume>();

	public ResmdSeries(Element series) {
		String uid = series.getChildText("SeriesInstanceUid");
		seriesInstanceUid = (uid != null) ? uid : "";
		Element volumeList = series.getChild("VolumeList");
		if (volumeList != null) {
			for (Object volume : volumeList.getChildren("Volume")) {
				resmdVolumeArrayList.add(new ResmdVolume((Element) volume));
			}
		}
	}

	/**
	 * Never null; "" when the element has none.
	 */
	public String getSeriesInstanceUid() {
		return seriesInstanceUid;
	}

	/**
	 * Never null; empty when the series has no volumes yet.
	 */
	public ArrayList<ResmdVolume> getResmdVolumeArrayList() {
		return resmdVolumeArrayList;
	}
}
