package com.jalnetia.resmd.model;

/**
 * A section header of an EnhancedStudyList. It has no study.
 */
public class EnhancedStudyHeader extends EnhancedStudy {

	public enum HeaderType {
		LoadedStudies,
		SearchResults,
		RelatedStudies,
		IncompleteSearchResults,
		NoSearchResults
	}

	private HeaderType headerType;

	public EnhancedStudyHeader() {
	}

	public void setHeaderType(HeaderType headerType) {
		this.headerType = headerType;
	}

	public HeaderType headerType() {
		return headerType;
	}

	/**
	 * A header matches no study identifier.
	 */
	@Override
	public String getIdentifierKey() {
		return "";
	}
}
