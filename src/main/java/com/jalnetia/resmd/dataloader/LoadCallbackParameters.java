/*
 * Collects the parameters a study-load task is registered with: view, study and series
 * identifiers, a request identifier, and two entries that start empty.
 */
package com.jalnetia.resmd.dataloader;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LoadCallbackParameters {
	
	private Map<String, Object> loadCallbackParameters;
	
	public LoadCallbackParameters(UUID viewGuid, String studyInstanceUid, String seriesInstanceUid, String repositoryName) {
		
		// Joins study UID and repository name, e.g. "1.2.3" and "R" give
		// "StudyInstanceUID=1.2.3&DicomRepository=R".
		String requestIdentifier = "StudyInstanceUID=" + studyInstanceUid
								 + "&DicomRepository=" + repositoryName;
		loadCallbackParameters = new HashMap<String, Object>();
		loadCallbackParameters.put("ViewGuid", viewGuid);
		loadCallbackParameters.put("StudyInstanceUID", studyInstanceUid);
		loadCallbackParameters.put("SeriesInstanceUID", seriesInstanceUid);
		loadCallbackParameters.put("SelectedVolume", "");
		loadCallbackParameters.put("RequestIdentifier", requestIdentifier);
		loadCallbackParameters.put("maxSlice", "");

	}
	
	/**
	 * Returns the map itself, so later changes by any holder show here.
	 */
	public Map<String, Object> getLoadCallbackParameters() {
		return this.loadCallbackParameters;
	}

}
