package com.jalnetia.resmd;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The criteria of one study search, turned into the DICOM query parameters that
 * ServerConnection.loadStudyList sends. The keys are DICOM attribute names, the same ones a URL
 * launch passes: PatientName, PatientID, AccessionNumber, StudyDescription, StudyDate,
 * ModalitiesInStudy, plus RepositoryName for the chosen repositories.
 * 
 * Names and descriptions match by prefix (a '*' is appended unless the value already holds a
 * wildcard). The date range, when it applies, is sent as StudyDate "YYYYMMDD-YYYYMMDD"; lists are
 * joined with the DICOM value separator '\'.
 */
public class SearchParameters {

	private String patientName;
	private String patientID;
	private String accessionNumber;
	private String studyDescription;
	private Calendar startDate;
	private Calendar endDate;
	private boolean userDefinedDateRange = false;
	private final List<String> modalities = new ArrayList<String>();
	private final List<String> repositories = new ArrayList<String>();

	public SearchParameters() {
	}

	public void setPatientName(String patientName) {
		this.patientName = patientName;
	}

	public void setPatientID(String patientID) {
		this.patientID = patientID;
	}

	public void setAccessionNumber(String accessionNumber) {
		this.accessionNumber = accessionNumber;
	}

	public void setStudyDescription(String studyDescription) {
		this.studyDescription = studyDescription;
	}

	public void setStartDate(Calendar startDate) {
		this.startDate = startDate;
	}

	public void setEndDate(Calendar endDate) {
		this.endDate = endDate;
	}

	/**
	 * True when the start and end dates restrict the search; otherwise they are ignored.
	 */
	public void setUserDefinedDateRange(boolean userDefinedDateRange) {
		this.userDefinedDateRange = userDefinedDateRange;
	}

	public boolean isUserDefinedDateRange() {
		return userDefinedDateRange;
	}

	public void setModalities(List<String> modalities) {
		this.modalities.clear();
		this.modalities.addAll(modalities);
	}

	public void setRepositories(List<String> repositories) {
		this.repositories.clear();
		this.repositories.addAll(repositories);
	}

	private boolean hasDateRange() {
		return userDefinedDateRange && startDate != null && endDate != null;
	}

	/**
	 * Unbounded: neither a patient or study criterion nor a date range narrows the search, so it
	 * may return every study the server holds. Modalities and repositories do not bound it.
	 */
	public boolean isUnbounded() {
		return isEmpty(patientName) && isEmpty(patientID) && isEmpty(accessionNumber)
				&& isEmpty(studyDescription) && !hasDateRange();
	}

	public Map<String, String> getDicomQueryParameters() {
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		if (!isEmpty(patientName)) {
			parameters.put("PatientName", withWildcard(patientName));
		}
		if (!isEmpty(patientID)) {
			parameters.put("PatientID", patientID.trim());
		}
		if (!isEmpty(accessionNumber)) {
			parameters.put("AccessionNumber", accessionNumber.trim());
		}
		if (!isEmpty(studyDescription)) {
			parameters.put("StudyDescription", withWildcard(studyDescription));
		}
		if (hasDateRange()) {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
			parameters.put("StudyDate", format.format(startDate.getTime()) + "-" + format.format(endDate.getTime()));
		}
		if (!modalities.isEmpty()) {
			parameters.put("ModalitiesInStudy", join(modalities));
		}
		if (!repositories.isEmpty()) {
			parameters.put("RepositoryName", join(repositories));
		}
		return parameters;
	}

	private static boolean isEmpty(String value) {
		return value == null || value.trim().length() == 0;
	}

	private static String withWildcard(String value) {
		String trimmed = value.trim();
		return (trimmed.indexOf('*') >= 0 || trimmed.indexOf('?') >= 0) ? trimmed : trimmed + "*";
	}

	private static String join(List<String> values) {
		StringBuilder joined = new StringBuilder();
		for (String value : values) {
			if (joined.length() > 0) {
				joined.append('\\');
			}
			joined.append(value);
		}
		return joined.toString();
	}
}
