package com.jalnetia.resmd.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalnetia.resmd.ExamGroupingUtil;

import java.lang.reflect.Constructor;

/**
 * One study of a query answer: patient and study attributes as DICOM strings, the repository it
 * came from and the client-side identifier key. Equality is identity, since the search screen keys
 * its series map by the study object itself.
 * 
 * The parcel keeps the concrete class: every subtype (Exam, Series, the reports, the headers)
 * travels under this one CREATOR, which writes the class name first and rebuilds that class
 * through its no-argument constructor.
 */
public class Study implements Parcelable, Cloneable {

	private String patientName;
	private String patientID;
	private String patientBirthDate;
	private String patientSex;
	private String studyInstanceUID;
	private String studyDate;
	private String studyTime;
	private String studyDescription;
	private String modalitiesInStudy;
	private String accessionNumber;
	private String repositoryName;
	private String numberOfStudyRelatedInstances;
	private String numberOfStudyRelatedSeries;
	private String identifierKey;

	public Study() {
	}

	public String getPatientName() {
		return patientName;
	}

	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}

	public String getPatientID() {
		return patientID;
	}

	public void setPatientID(String patientID) {
		this.patientID = patientID;
	}

	public String getPatientBirthDate() {
		return patientBirthDate;
	}

	public void setPatientBirthDate(String patientBirthDate) {
		this.patientBirthDate = patientBirthDate;
	}

	public String getPatientSex() {
		return patientSex;
	}

	public void setPatientSex(String patientSex) {
		this.patientSex = patientSex;
	}

	public String getStudyInstanceUID() {
		return studyInstanceUID;
	}

	public void setStudyInstanceUID(String studyInstanceUID) {
		this.studyInstanceUID = studyInstanceUID;
	}

	public String getStudyDate() {
		return studyDate;
	}

	public void setStudyDate(String studyDate) {
		this.studyDate = studyDate;
	}

	public String getStudyTime() {
		return studyTime;
	}

	public void setStudyTime(String studyTime) {
		this.studyTime = studyTime;
	}

	public String getStudyDescription() {
		return studyDescription;
	}

	public void setStudyDescription(String studyDescription) {
		this.studyDescription = studyDescription;
	}

	/**
	 * DICOM multi-valued form, for example "CT\MR".
	 */
	public String getModalitiesInStudy() {
		return modalitiesInStudy;
	}

	public void setModalitiesInStudy(String modalitiesInStudy) {
		this.modalitiesInStudy = modalitiesInStudy;
	}

	public String getAccessionNumber() {
		return accessionNumber;
	}

	public void setAccessionNumber(String accessionNumber) {
		this.accessionNumber = accessionNumber;
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	public String getNumberOfStudyRelatedInstances() {
		return numberOfStudyRelatedInstances;
	}

	public void setNumberOfStudyRelatedInstances(String numberOfStudyRelatedInstances) {
		this.numberOfStudyRelatedInstances = numberOfStudyRelatedInstances;
	}

	public String getNumberOfStudyRelatedSeries() {
		return numberOfStudyRelatedSeries;
	}

	public void setNumberOfStudyRelatedSeries(String numberOfStudyRelatedSeries) {
		this.numberOfStudyRelatedSeries = numberOfStudyRelatedSeries;
	}

	/**
	 * Never null: when no key was set (only exam grouping sets one), it is computed once from the
	 * repository and study attributes with ExamGroupingUtil.calculateIdentifierKey and kept, so a
	 * study and the series copied from it answer the same key.
	 */
	public String getIdentifierKey() {
		if (identifierKey == null) {
			try {
				identifierKey = ExamGroupingUtil.calculateIdentifierKey(this);
			} catch (Exception e) {
				// SHA-1 and UTF-8 exist on every Java platform.
				throw new IllegalStateException(e);
			}
		}
		return identifierKey;
	}

	public void setIdentifierKey(String identifierKey) {
		this.identifierKey = identifierKey;
	}

	/**
	 * Copies the patient and study attributes and the identifier key of the given study, so that a
	 * series or report made for it carries its study's identity.
	 */
	public void setPropertiesFromStudy(Study study) {
		patientName = study.getPatientName();
		patientID = study.getPatientID();
		patientBirthDate = study.getPatientBirthDate();
		patientSex = study.getPatientSex();
		studyInstanceUID = study.getStudyInstanceUID();
		studyDate = study.getStudyDate();
		studyTime = study.getStudyTime();
		studyDescription = study.getStudyDescription();
		modalitiesInStudy = study.getModalitiesInStudy();
		accessionNumber = study.getAccessionNumber();
		repositoryName = study.getRepositoryName();
		identifierKey = study.getIdentifierKey();
	}

	/**
	 * A shallow copy of the same runtime class.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getClass().getName());
		writeFields(dest);
	}

	/**
	 * Writes this class's fields; subclasses call super first and add their own.
	 */
	protected void writeFields(Parcel dest) {
		dest.writeString(patientName);
		dest.writeString(patientID);
		dest.writeString(patientBirthDate);
		dest.writeString(patientSex);
		dest.writeString(studyInstanceUID);
		dest.writeString(studyDate);
		dest.writeString(studyTime);
		dest.writeString(studyDescription);
		dest.writeString(modalitiesInStudy);
		dest.writeString(accessionNumber);
		dest.writeString(repositoryName);
		dest.writeString(numberOfStudyRelatedInstances);
		dest.writeString(numberOfStudyRelatedSeries);
		dest.writeString(identifierKey);
	}

	/**
	 * Reads the fields in the order writeFields wrote them.
	 */
	protected void readFields(Parcel in) {
		patientName = in.readString();
		patientID = in.readString();
		patientBirthDate = in.readString();
		patientSex = in.readString();
		studyInstanceUID = in.readString();
		studyDate = in.readString();
		studyTime = in.readString();
		studyDescription = in.readString();
		modalitiesInStudy = in.readString();
		accessionNumber = in.readString();
		repositoryName = in.readString();
		numberOfStudyRelatedInstances = in.readString();
		numberOfStudyRelatedSeries = in.readString();
		identifierKey = in.readString();
	}

	/**
	 * Rebuilds a study (of any subtype) that writeToParcel wrote.
	 */
	static Study readStudy(Parcel in) {
		try {
			Constructor<?> constructor = Class.forName(in.readString()).getDeclaredConstructor();
			constructor.setAccessible(true);
			Study study = (Study) constructor.newInstance();
			study.readFields(in);
			return study;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Unreadable study parcel", e);
		}
	}

	public static final Parcelable.Creator<Study> CREATOR = new Parcelable.Creator<Study>() {
		@Override
		public Study createFromParcel(Parcel in) {
			return readStudy(in);
		}

		@Override
		public Study[] newArray(int size) {
			return new Study[size];
		}
	};
}
