package com.jalnetia.resmd.model;

import android.graphics.Bitmap;
import android.os.Parcel;

import java.util.ArrayList;

/**
 * One series of a study. It carries its study's patient and study attributes and identifier key
 * (set with setPropertiesFromStudy), so a series alone is enough to load it in the viewer.
 * 
 * The volume list is never null: empty means the series is loaded whole, one volume is selected
 * directly, more open the volume sub list. The thumbnail bitmap is not parcelled.
 */
public class Series extends Study {

	private String seriesInstanceUID;
	private String seriesDate;
	private String seriesTime;
	private String seriesDescription;
	private String seriesNumber;
	private String modality;
	private String institutionName;
	private String numberOfSeriesRelatedInstances;
	private boolean encapsulatedPdf;
	private boolean hasKOInstance;
	private Bitmap thumbnailIcon;
	private ArrayList<ResmdVolume> resmdVolumeArrayList = new ArrayList<ResmdVolume>();

	public Series() {
	}

	public String getSeriesInstanceUID() {
		return seriesInstanceUID;
	}

	public void setSeriesInstanceUID(String seriesInstanceUID) {
		this.seriesInstanceUID = seriesInstanceUID;
	}

	public String getSeriesDate() {
		return seriesDate;
	}

	public void setSeriesDate(String seriesDate) {
		this.seriesDate = seriesDate;
	}

	public String getSeriesTime() {
		return seriesTime;
	}

	public void setSeriesTime(String seriesTime) {
		this.seriesTime = seriesTime;
	}

	public String getSeriesDescription() {
		return seriesDescription;
	}

	public void setSeriesDescription(String seriesDescription) {
		this.seriesDescription = seriesDescription;
	}

	public void setSeriesNumber(String seriesNumber) {
		this.seriesNumber = seriesNumber;
	}

	/**
	 * The DICOM series number without padding or blanks ("007 " gives "7"); null when there is
	 * none. A number that is not an integer is shown as it is.
	 */
	public String getFormattedSeriesNumber() {
		if (seriesNumber == null || seriesNumber.trim().length() == 0) {
			return null;
		}
		String number = seriesNumber.trim();
		try {
			return Integer.toString(Integer.parseInt(number));
		} catch (NumberFormatException e) {
			return number;
		}
	}

	public String getModality() {
		return modality;
	}

	public void setModality(String modality) {
		this.modality = modality;
	}

	public String getInstitutionName() {
		return institutionName;
	}

	public void setInstitutionName(String institutionName) {
		this.institutionName = institutionName;
	}

	public String getNumberOfSeriesRelatedInstances() {
		return numberOfSeriesRelatedInstances;
	}

	public void setNumberOfSeriesRelatedInstances(String numberOfSeriesRelatedInstances) {
		this.numberOfSeriesRelatedInstances = numberOfSeriesRelatedInstances;
	}

	/**
	 * Every series the server lists is shown on the client.
	 */
	public boolean isVisibleOnClient() {
		return true;
	}

	/**
	 * True for an encapsulated PDF document, which is downloaded and opened rather than shown in
	 * the viewer.
	 */
	public boolean isEncapsulatedPdf() {
		return encapsulatedPdf;
	}

	public void setEncapsulatedPdf(boolean encapsulatedPdf) {
		this.encapsulatedPdf = encapsulatedPdf;
	}

	/**
	 * True when a key object references an instance of this series.
	 */
	public boolean HasKOInstance() {
		return hasKOInstance;
	}

	public void setHasKOInstance(boolean hasKOInstance) {
		this.hasKOInstance = hasKOInstance;
	}

	/**
	 * Null until a thumbnail has been fetched.
	 */
	public Bitmap getThumbnailIcon() {
		return thumbnailIcon;
	}

	public void setThumbnailIcon(Bitmap thumbnailIcon) {
		this.thumbnailIcon = thumbnailIcon;
	}

	public ArrayList<ResmdVolume> getResmdVolumeArrayList() {
		return resmdVolumeArrayList;
	}

	/**
	 * The copy has its own volume list holding the same volumes.
	 */
	@Override
	public Object clone() {
		Series copy = (Series) super.clone();
		copy.resmdVolumeArrayList = new ArrayList<ResmdVolume>(resmdVolumeArrayList);
		return copy;
	}

	@Override
	protected void writeFields(Parcel dest) {
		super.writeFields(dest);
		dest.writeString(seriesInstanceUID);
		dest.writeString(seriesDate);
		dest.writeString(seriesTime);
		dest.writeString(seriesDescription);
		dest.writeString(seriesNumber);
		dest.writeString(modality);
		dest.writeString(institutionName);
		dest.writeString(numberOfSeriesRelatedInstances);
		dest.writeInt(encapsulatedPdf ? 1 : 0);
		dest.writeInt(hasKOInstance ? 1 : 0);
		// ResmdVolume is not Parcelable, so its fields are written one by one.
		dest.writeInt(resmdVolumeArrayList.size());
		for (ResmdVolume volume : resmdVolumeArrayList) {
			dest.writeString(volume.getSubsetEnd());
			dest.writeString(volume.getSubsetStart());
			dest.writeString(volume.getThumbnailString());
			dest.writeInt(volume.isMultiframe() ? 1 : 0);
			dest.writeInt(volume.isSubset() ? 1 : 0);
			dest.writeInt(volume.getDepth());
			dest.writeString(volume.getSourceVolume());
			dest.writeString(volume.getName());
			dest.writeString(volume.getVolumeOrdinal());
			dest.writeInt(volume.getHeight());
			dest.writeInt(volume.getWidth());
		}
	}

	@Override
	protected void readFields(Parcel in) {
		super.readFields(in);
		seriesInstanceUID = in.readString();
		seriesDate = in.readString();
		seriesTime = in.readString();
		seriesDescription = in.readString();
		seriesNumber = in.readString();
		modality = in.readString();
		institutionName = in.readString();
		numberOfSeriesRelatedInstances = in.readString();
		encapsulatedPdf = in.readInt() != 0;
		hasKOInstance = in.readInt() != 0;
		int volumeCount = in.readInt();
		resmdVolumeArrayList = new ArrayList<ResmdVolume>(volumeCount);
		for (int i = 0; i < volumeCount; i++) {
			ResmdVolume volume = new ResmdVolume();
			volume.setSubsetEnd(in.readString());
			volume.setSubsetStart(in.readString());
			volume.setThumbnail(in.readString());
			volume.setMultiframe(in.readInt() != 0);
			volume.setSubset(in.readInt() != 0);
			volume.setDepth(in.readInt());
			volume.setSourceVolume(in.readString());
			volume.setName(in.readString());
			volume.setVolumeOrdinal(in.readString());
			volume.setHeight(in.readInt());
			volume.setWidth(in.readInt());
			resmdVolumeArrayList.add(volume);
		}
	}
}
