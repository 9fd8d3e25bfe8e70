/*
 * Wraps a Study with per-list view state: whether it is loaded, whether it is selected, its
 * series, and a set of instance strings. The patient and study getters return an empty string when
 * no Study is set. The identifier lookups read the Study directly, so they need one.
 * EnhancedStudyList scans lists of these by identifier key and moves the loaded ones ahead of the
 * search results.
 */
package com.jalnetia.resmd.model;

import java.util.ArrayList;
import java.util.HashSet;

public class EnhancedStudy {

	private Study study;
	/**
	 * Set to true by EnhancedStudyList when an identifier key matches; header rows are also
	 * created with it set to true.
	 */
	private boolean loaded;
	private boolean selected;
	private ArrayList<Series> seriesList;
	private HashSet<String> koReferencedInstances;
	
	public EnhancedStudy() {
		study = null;
		loaded = false;
		selected = false;
		seriesList = null;
		koReferencedInstances = null;
	}
	
	/**
	 * Copies the flags and puts the series and instance entries into new containers, so adding or
	 * removing entries on the copy leaves the source untouched; the Study and the Series objects
	 * themselves stay shared.
	 */
	public EnhancedStudy(EnhancedStudy enhancedStudy) {
		study = enhancedStudy.study;
		loaded = enhancedStudy.loaded;
		selected = enhancedStudy.selected;
		seriesList = (enhancedStudy.seriesList != null) ? new ArrayList<Series>(enhancedStudy.seriesList) : null;
		koReferencedInstances = (enhancedStudy.koReferencedInstances != null) ? new HashSet<String>(enhancedStudy.koReferencedInstances) : null;
	}
	
	public EnhancedStudy(Study study) {
		this.study = study;
		this.loaded = false;
		this.selected = false;
		this.seriesList = null;
		this.koReferencedInstances = null;
	}
	
	public EnhancedStudy(Study study, boolean studyLoaded) {
		this.study = study;
		this.loaded = studyLoaded;
		this.selected = false;
		this.seriesList = null;
		this.koReferencedInstances = null;
	}
	
	public void setStudy(Study study) {
		this.study = study;
	}
	
	public Study getStudy() {
		return this.study;
	}
	
	public void setLoaded(boolean studyLoaded) {
		this.loaded = studyLoaded;
	}
	
	public boolean isLoaded() {
		return this.loaded;
	}
	
	public void setSelected(boolean studySelected) {
		this.selected = studySelected;
	}
	
	public boolean isSelected() {
		return this.selected;
	}
		
	public void setSeriesList(ArrayList<Series> seriesList) {
		this.seriesList = seriesList;
	}
	
	public ArrayList<Series> getSeriesList() {
		return this.seriesList;
	}
	
	public void setKOReferencedInstances(HashSet<String> koReferencedInstances) {
		this.koReferencedInstances = koReferencedInstances;
	}
	
	public HashSet<String> getKOReferencedInstances() {
		return this.koReferencedInstances;
	}
	
	/**
	 * Compares ignoring case, so keys that differ only in letter case count as equal.
	 */
	public boolean hasIdentifierEqualTo(String identifierForStudy) {
		return getIdentifierKey().equalsIgnoreCase(identifierForStudy);
	}
	
	public String getPatientName() {
		return (study != null) ? study.getPatientName() : "";
	}
	
	public String getPatientId() {
		return (study != null) ? study.getPatientID() : "";
	}
	
	public String getModalitiesInStudy() {
		return (study != null) ? study.getModalitiesInStudy() : "";
	}
	
	public String getStudyDate() {
		return (study != null) ? study.getStudyDate() : "";		
	}
	
	public String getStudyTime() {
		return (study != null) ? study.getStudyTime() : "";
	}
	
	/**
	 * Unlike the other getters, this has no fallback for a missing Study, so calling it, or
	 * hasIdentifierEqualTo, on an instance with no Study throws NullPointerException.
	 */
	public String getIdentifierKey() {
		return this.study.getIdentifierKey();
	}
}
