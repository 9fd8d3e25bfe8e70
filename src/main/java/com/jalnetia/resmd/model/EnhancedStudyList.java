/*
 * Holds one flat list of EnhancedStudy rows, in which EnhancedStudyHeader rows can separate loaded
 * studies from search results. Once headers exist, the layout is: a loaded-studies header at index
 * 0, then the loaded studies, then a search-results header, then the results; most methods find
 * that second header by scanning from index 1. Callers mark studies loaded by identifier key and
 * then call sortLoadedStudiesAndAddHeaders to move them forward and insert the headers. Later
 * searches go through replaceSearchResults, which keeps the loaded section. The two flags set at
 * construction decide which header type appears above the results.
 */
package com.jalnetia.resmd.model;

import com.jalnetia.resmd.model.EnhancedStudyHeader.HeaderType;
import com.jalnetia.resmd.util.StudyComparator;

import java.util.ArrayList;
import java.util.Collections;

public class EnhancedStudyList {

	private boolean searchResultsTruncated;
	/**
	 * When true, the results header reads RelatedStudies, or NoSearchResults if every row is
	 * loaded.
	 */
	private boolean containsRelatedStudies;
	private ArrayList<EnhancedStudy> studyList;
	
	public EnhancedStudyList() {
		this.searchResultsTruncated = false;
		this.containsRelatedStudies = false;
		this.studyList = new ArrayList<EnhancedStudy>();
	}
	
	/**
	 * Wraps each incoming Study as unloaded and unselected, in input order; the two flags are only
	 * read later, when the headers are built.
	 */
	public EnhancedStudyList(ArrayList<Study> incomingStudies, boolean searchResultsTruncated, boolean containsRelatedStudies) {
		this.studyList = new ArrayList<EnhancedStudy>();
		addStudiesFromList(incomingStudies);
		this.searchResultsTruncated = searchResultsTruncated;
		this.containsRelatedStudies = containsRelatedStudies;
	}

	public ArrayList<EnhancedStudy> getStudyList() {
		return this.studyList;
	}
	
	public void setStudyList(ArrayList<EnhancedStudy> studyList) {
		this.studyList = studyList;
	}
	
	/**
	 * Skips header rows and stops at the first match on the identifier key, ignoring case, so
	 * among duplicate keys only the earliest row is marked; if nothing matches, the list is
	 * unchanged.
	 */
	public void findAndMarkLoadedStudy(String identifierForStudy) {
		for (int i = 0; i < this.studyList.size(); i++) {
			EnhancedStudy enhancedStudy = this.studyList.get(i);
			if (enhancedStudy instanceof EnhancedStudyHeader) {
				continue;
			} else if (enhancedStudy.hasIdentifierEqualTo(identifierForStudy)) {
				enhancedStudy.setLoaded(true);
				break;
			}
		}
	}
	
	public void findAndMarkLoadedStudies(ArrayList<String> identifierKeys){
		for (String identifierForStudy : identifierKeys) {
			findAndMarkLoadedStudy(identifierForStudy);
		}
	}
	
	/**
	 * Reads index 0, so the list must not be empty. Headers are added only when none exist yet, so
	 * calling this again just moves newly loaded studies up, right behind the existing loaded
	 * header.
	 */
	public void sortLoadedStudiesAndAddHeaders() {
		sortLoadedStudies();
		if (!(this.studyList.get(0) instanceof EnhancedStudyHeader)) {
			addSectionHeaders();
		}
	}
	
	public EnhancedStudy getEnhancedStudy(String identifierForStudy) {
		EnhancedStudy study = null;
		for (int i = 0; i < this.studyList.size(); i++) {
			study = this.studyList.get(i);
			if (study instanceof EnhancedStudyHeader) {
				continue;
			} else if (study.hasIdentifierEqualTo(identifierForStudy)) {
				return study;
			}
		}
		return null;
	}
	
	public void addEnhancedStudy(EnhancedStudy study) {
		this.studyList.add(study);
	}
	
	public void removeEnhancedStudy(EnhancedStudy study) {
		this.studyList.remove(study);
	}
	
	/**
	 * Unlike getEnhancedStudy, this does not skip header rows; it removes only the first match and
	 * does nothing when there is none.
	 */
	public void removeEnhancedStudy(String identifierForStudy) {
		int idx = -1;
		for (int i = 0; i < this.studyList.size(); i++) {
			EnhancedStudy enhancedStudy = this.studyList.get(i);
			if (enhancedStudy.getIdentifierKey().equalsIgnoreCase(identifierForStudy)) {
				idx = i;
				break;
			}
		}
		if (idx != -1) {
			this.studyList.remove(idx);
		}
	}
	
	/**
	 * Finds the study row whose key equals the series key, ignoring case; returns null when there
	 * is none.
	 */
	public EnhancedStudy getEnhancedStudyForSeries(Series series) {
		return getEnhancedStudy(series.getIdentifierKey());
	}
	
	/**
	 * Moves each loaded study to the front of its section: index 0, or index 1 behind an existing
	 * header. As a result, loaded studies end up in the reverse of their scan order. After
	 * remove(i) and the insert ahead of it, every entry after i is back at its old index, so the
	 * loop continues without skipping a row.
	 */
	private void sortLoadedStudies() {			
		boolean headersExist = (this.studyList.get(0) instanceof EnhancedStudyHeader);		
		for (int i = 0; i < this.studyList.size(); i++) {		
			EnhancedStudy enhancedStudy = this.studyList.get(i);		
			if (enhancedStudy instanceof EnhancedStudyHeader) {
				continue;
			} else if (enhancedStudy.isLoaded()) {
				EnhancedStudy toRelocate = this.studyList.remove(i);
				if (headersExist) {
					this.studyList.add(1, toRelocate);
				} else {
					this.studyList.add(0, toRelocate);
				}
			}
		}		
	}
	
	/**
	 * Sorts the loaded section and the search-result section separately, so no study crosses a
	 * header, then writes both back in place. For example, with [header, A, B, header, C, D, E]
	 * the header index is 3: A and B go back to indices 1 and 2, and C to E go back to indices 4
	 * to 6. Any unrecognised field name sorts by patient name.
	 */
	public void sortStudyListByField(String fieldName) {
		int searchResultsHeaderIndex = getSearchResultsHeaderIndex();
		ArrayList<EnhancedStudy> loadedStudies = getLoadedStudiesSubList(searchResultsHeaderIndex);			
		ArrayList<EnhancedStudy> searchResults = getSearchResultsSubList(searchResultsHeaderIndex);
		
		// Sort both arrays					
		if (fieldName.equalsIgnoreCase("PatientName")) {
			Collections.sort(loadedStudies,StudyComparator.COMPARE_BY_PATIENT_NAME);
			Collections.sort(searchResults, StudyComparator.COMPARE_BY_PATIENT_NAME);	
		} else if (fieldName.equalsIgnoreCase("PatientId")) {
			Collections.sort(loadedStudies,StudyComparator.COMPARE_BY_PATIENT_ID);
			Collections.sort(searchResults,StudyComparator.COMPARE_BY_PATIENT_ID);
		} else if (fieldName.equalsIgnoreCase("ModalitiesInStudy")) {
			Collections.sort(loadedStudies,StudyComparator.COMPARE_BY_MODALITIES_IN_STUDY);
			Collections.sort(searchResults,StudyComparator.COMPARE_BY_MODALITIES_IN_STUDY);
		} else if (fieldName.equalsIgnoreCase("StudyDate")) {
			Collections.sort(loadedStudies,StudyComparator.COMPARE_BY_STUDY_DATE);
			Collections.sort(searchResults,StudyComparator.COMPARE_BY_STUDY_DATE);
		} else if (fieldName.equalsIgnoreCase("StudyTime")) {
			Collections.sort(loadedStudies, StudyComparator.COMPARE_BY_STUDY_TIME);
			Collections.sort(searchResults, StudyComparator.COMPARE_BY_STUDY_TIME);
		} else {
			Collections.sort(loadedStudies,StudyComparator.COMPARE_BY_PATIENT_NAME);
			Collections.sort(searchResults,StudyComparator.COMPARE_BY_PATIENT_NAME);
		}
		
		// Re-add the sorted arrays back into StudyList
		for (int i = 0; i < loadedStudies.size(); i++) {
			this.studyList.set(i + 1, loadedStudies.get(i));
		}
		
		for (int i = 0; i < searchResults.size(); i++) {
			EnhancedStudy enhancedStudy = searchResults.get(i);
			this.studyList.set(i + searchResultsHeaderIndex + 1, enhancedStudy);
		}
	}

	/**
	 * Copies the rows strictly between the header at index 0 and the search-results header; the
	 * result is a new list, so sorting it does not change studyList.
	 */
	public ArrayList<EnhancedStudy> getLoadedStudiesSubList(int searchResultsHeaderIndex) {
		return (searchResultsHeaderIndex >= this.studyList.size()) ? 
				new ArrayList<EnhancedStudy>(this.studyList.subList(1, getSearchResultsHeaderIndex())) : new ArrayList<EnhancedStudy>(this.studyList.subList(1, searchResultsHeaderIndex));
	}
	
	/**
	 * Copies every row after the search-results header, up to the end of the list.
	 */
	public ArrayList<EnhancedStudy> getSearchResultsSubList(int searchResultsHeaderIndex) {
		return (searchResultsHeaderIndex >= this.studyList.size()) ? 
				new ArrayList<EnhancedStudy>(this.studyList.subList(getSearchResultsHeaderIndex() + 1, this.studyList.size()))
		      : new ArrayList<EnhancedStudy>(this.studyList.subList(searchResultsHeaderIndex + 1, this.studyList.size()));
	}
	
	/**
	 * Without headers, the new studies are simply appended after the current rows. With headers,
	 * everything after the search-results header is dropped, the new studies are appended, and any
	 * whose key matches a loaded study are removed. The header is then replaced by one for
	 * incomplete, complete or empty results.
	 */
	public void replaceSearchResults(ArrayList<Study> incomingStudies, boolean resultsTruncated) {		
		this.searchResultsTruncated = resultsTruncated;
		if (!(this.studyList.get(0) instanceof EnhancedStudyHeader)) {
			addStudiesFromList(incomingStudies);
		} else {			
			// Remove everything but loaded studies and header	
			int searchResultsHeaderIndex = getSearchResultsHeaderIndex();
			// Clearing the subList view removes those rows from studyList itself.
			this.studyList.subList(searchResultsHeaderIndex + 1, this.studyList.size()).clear();			
			if (incomingStudies.size() != 0) {
				addStudiesFromList(incomingStudies);
				removeLoadedStudiesFromSearchResults();
				if (resultsTruncated) {
					setSearchResultsHeaderWithType(HeaderType.IncompleteSearchResults);
				} else {
					setSearchResultsHeaderWithType(HeaderType.SearchResults);
				}
			} else {
				setSearchResultsHeaderWithType(HeaderType.NoSearchResults);
			}
		}
	}
	
	private void addStudiesFromList(ArrayList<Study> incomingStudies) {
		for (int i = 0; i < incomingStudies.size(); i++) {
			EnhancedStudy enhancedStudy = new EnhancedStudy(incomingStudies.get(i));
			this.studyList.add(enhancedStudy);
		}
	}
	
	/**
	 * Expects the loaded studies to be at the front already, as sortLoadedStudies leaves them. The
	 * new header at index 0 is marked loaded so that the scan below passes over it like a loaded
	 * study and places the second header before the first unloaded row.
	 */
	private void addSectionHeaders() {
		
		EnhancedStudyHeader loadedStudiesHeader = new EnhancedStudyHeader();
		loadedStudiesHeader.setHeaderType(HeaderType.LoadedStudies);
		loadedStudiesHeader.setLoaded(true);		
		this.studyList.add(0,loadedStudiesHeader);
		
		boolean addedHeader = false;
		for (int i = 0; i < this.studyList.size(); i++) {					
			EnhancedStudy enhancedStudy = this.studyList.get(i);
			if (enhancedStudy.isLoaded()) {
				continue;
			} else {
				// Insert the search results header before the first study that is not loaded
				EnhancedStudyHeader searchResultsHeader = new EnhancedStudyHeader();
				// The related-studies flag takes precedence over the truncated flag when choosing
				// the header type.
				if (this.containsRelatedStudies) {
					searchResultsHeader.setHeaderType(HeaderType.RelatedStudies);	
				} else if (this.searchResultsTruncated) {
					searchResultsHeader.setHeaderType(HeaderType.IncompleteSearchResults);
				} else {
					searchResultsHeader.setHeaderType(HeaderType.SearchResults);
				}
				searchResultsHeader.setLoaded(true);
				this.studyList.add(i, searchResultsHeader);
				addedHeader = true;
				break;
			}
		}
		
		// Every row was loaded, so the search-results header is appended at the end:
		// NoSearchResults when related studies are set, otherwise SearchResults.
		if (!addedHeader) {
			EnhancedStudyHeader searchResultsHeader = new EnhancedStudyHeader();
			if (this.containsRelatedStudies) {
				searchResultsHeader.setHeaderType(HeaderType.NoSearchResults);
			} else {
				searchResultsHeader.setHeaderType(HeaderType.SearchResults);
			}
			searchResultsHeader.setLoaded(true);
			this.studyList.add(this.studyList.size(),searchResultsHeader);
		}
	}
	
	/**
	 * Returns 2 when no header is found at index 1 or later.
	 */
	public int getSearchResultsHeaderIndex() {
		// Starting the scan at index 1 skips the loaded-studies header at index 0; for example,
		// [header, A, header, B] gives 2.
		int searchResultsHeaderIndex = 2;
		for (int i = 1; i < this.studyList.size(); i++) {
			EnhancedStudy enhancedStudy = this.studyList.get(i);
			if (enhancedStudy instanceof EnhancedStudyHeader) {
				searchResultsHeaderIndex = i;
				break;
			}
		}
		return searchResultsHeaderIndex;
	}
	
	/**
	 * Compares each loaded row with each row after the header by key, ignoring case, and removes
	 * matching search results, so that study is listed in the loaded section rather than among the
	 * results.
	 */
	private void removeLoadedStudiesFromSearchResults() {	
		int searchResultsHeaderIndex = getSearchResultsHeaderIndex();
		
		for (int x = 1; x < searchResultsHeaderIndex; x++) {
			EnhancedStudy loadedStudy = this.studyList.get(x);	
			for (int y = searchResultsHeaderIndex + 1; y < this.studyList.size(); y++) {
				EnhancedStudy searchResultsStudy = this.studyList.get(y);
				if (searchResultsStudy.hasIdentifierEqualTo(loadedStudy.getIdentifierKey())) {
					this.studyList.remove(y);
 				}
			}						
		}		
	}
	
	/**
	 * Swaps in a fresh header of the given type, also marked loaded; does nothing when there is no
	 * header at index 0.
	 */
	private void setSearchResultsHeaderWithType(HeaderType headerType) {
		if (this.studyList.get(0) instanceof EnhancedStudyHeader) {
			int searchResultsHeaderIndex = getSearchResultsHeaderIndex();
			EnhancedStudyHeader searchResultsHeader = new EnhancedStudyHeader();
			searchResultsHeader.setHeaderType(headerType);
			searchResultsHeader.setLoaded(true);
			this.studyList.set(searchResultsHeaderIndex, searchResultsHeader);
		}
	}
}
