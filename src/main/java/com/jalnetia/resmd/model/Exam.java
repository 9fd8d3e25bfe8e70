package com.jalnetia.resmd.model;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A group of studies that share one identifier key (same repository, patient ID and accession
 * number). Its own study attributes are derived from the members by invalidate(): patient,
 * accession, repository, study UID, description and key from the first member, date and time from
 * the most recent member, the modalities of all members, and the summed counts.
 */
public class Exam extends Study {

	private List<Study> studiesInExam = new ArrayList<Study>();

	public Exam() {
	}

	/**
	 * The live member list; call invalidate() after changing it.
	 */
	public List<Study> getStudiesInExam() {
		return studiesInExam;
	}

	public void setStudiesInExam(List<Study> studiesInExam) {
		this.studiesInExam = (studiesInExam != null) ? studiesInExam : new ArrayList<Study>();
		invalidate();
	}

	/**
	 * Recomputes the derived attributes from the current members. An empty exam keeps its old
	 * values.
	 */
	public void invalidate() {
		if (studiesInExam.isEmpty()) {
			return;
		}
		Study first = studiesInExam.get(0);
		setPropertiesFromStudy(first);

		Study latest = first;
		LinkedHashSet<String> modalities = new LinkedHashSet<String>();
		int instances = 0;
		int series = 0;
		for (Study study : studiesInExam) {
			if (dateTime(study).compareTo(dateTime(latest)) > 0) {
				latest = study;
			}
			if (study.getModalitiesInStudy() != null) {
				for (String modality : study.getModalitiesInStudy().split("\\\\")) {
					if (modality.trim().length() > 0) {
						modalities.add(modality.trim());
					}
				}
			}
			instances += count(study.getNumberOfStudyRelatedInstances());
			series += count(study.getNumberOfStudyRelatedSeries());
		}
		setStudyDate(latest.getStudyDate());
		setStudyTime(latest.getStudyTime());
		StringBuilder joined = new StringBuilder();
		for (String modality : modalities) {
			joined.append(joined.length() > 0 ? "\\" : "").append(modality);
		}
		setModalitiesInStudy(joined.toString());
		setNumberOfStudyRelatedInstances(Integer.toString(instances));
		setNumberOfStudyRelatedSeries(Integer.toString(series));
	}

	private static String dateTime(Study study) {
		return (study.getStudyDate() == null ? "" : study.getStudyDate()) + (study.getStudyTime() == null ? "" : study.getStudyTime());
	}

	private static int count(String number) {
		try {
			return (number == null) ? 0 : Integer.parseInt(number.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The copy has its own member list holding the same studies.
	 */
	@Override
	public Object clone() {
		Exam copy = (Exam) super.clone();
		copy.studiesInExam = new ArrayList<Study>(studiesInExam);
		return copy;
	}

	@Override
	protected void writeFields(Parcel dest) {
		super.writeFields(dest);
		dest.writeInt(studiesInExam.size());
		for (Study study : studiesInExam) {
			study.writeToParcel(dest, 0);
		}
	}

	@Override
	protected void readFields(Parcel in) {
		super.readFields(in);
		int size = in.readInt();
		studiesInExam = new ArrayList<Study>(size);
		for (int i = 0; i < size; i++) {
			studiesInExam.add(readStudy(in));
		}
	}
}
