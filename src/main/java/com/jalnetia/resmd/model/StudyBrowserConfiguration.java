package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.InputStream;

/**
 * The server's "StudyBrowserConfiguration" document, read when connecting:
 * 
 * <pre>
 * &lt;StudyBrowserConfiguration&gt;
 *   &lt;SearchCriteriaDefaults&gt;
 *     &lt;AllowUnboundedSearch&gt;true&lt;/AllowUnboundedSearch&gt;
 *     &lt;WarnOnUnboundedSearch&gt;true&lt;/WarnOnUnboundedSearch&gt;
 *   &lt;/SearchCriteriaDefaults&gt;
 *   &lt;SupportedModalities&gt;&lt;Modality&gt;CT&lt;/Modality&gt;...&lt;/SupportedModalities&gt;
 *   &lt;InactivityTimers&gt;&lt;LogoutTimer&gt;15&lt;/LogoutTimer&gt;&lt;/InactivityTimers&gt;
 * &lt;/StudyBrowserConfiguration&gt;
 * </pre>
 * 
 * Every part may be left out; unknown elements are ignored.
 */
@XStreamAlias("StudyBrowserConfiguration")
public class StudyBrowserConfiguration {

	@XStreamAlias("SearchCriteriaDefaults")
	private SearchCriteriaDefaults searchCriteriaDefaults;

	@XStreamAlias("SupportedModalities")
	private Modalities supportedModalities;

	@XStreamAlias("InactivityTimers")
	private InactivityTimers inactivityTimers;

	/**
	 * Reads the document; a malformed one throws com.thoughtworks.xstream.XStreamException.
	 */
	public static StudyBrowserConfiguration fromXML(InputStream input) {
		return XmlBinding.read(StudyBrowserConfiguration.class, input, StudyBrowserConfiguration.class,
				SearchCriteriaDefaults.class, Modalities.class, InactivityTimers.class);
	}

	/**
	 * Never null.
	 */
	public SearchCriteriaDefaults getSearchCriteriaDefaults() {
		return (searchCriteriaDefaults != null) ? searchCriteriaDefaults : new SearchCriteriaDefaults();
	}

	/**
	 * Null when the server lists none.
	 */
	public Modalities getSupportedModalities() {
		return supportedModalities;
	}

	/**
	 * Null when the server sets no timers.
	 */
	public InactivityTimers getInactivityTimers() {
		return inactivityTimers;
	}
}
