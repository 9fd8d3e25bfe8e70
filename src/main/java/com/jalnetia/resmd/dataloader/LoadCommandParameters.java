/*
 * Builds the flat string map sent as a LoadData command: GUIDs as strings, an identifier also
 * carrying the study's key, the URI, and fixed Position and LoadPresentationState values.
 */
package com.jalnetia.resmd.dataloader;

import java.util.HashMap;
import java.util.UUID;

public class LoadCommandParameters {

	private HashMap<String, Object> loadCommandParams;
	
	public LoadCommandParameters(UUID viewGuid, UUID taskGuid, String identifierForStudy, String studyInstanceUid, String repositoryName, String uriString) {
		
		//"TaskGuid|ViewGuid|Identifier|Position|Uri|LoadPresentationState"
		
		String requestIdentifier = "StudyInstanceUID=" + studyInstanceUid+
		                           "&DicomRepository=" + repositoryName+
		                           "&IdentifierForStudy=" + identifierForStudy;
		
		loadCommandParams = new HashMap<String, Object>();
		
		// Both GUIDs must be non-null, since toString is called on them.
		loadCommandParams.put("TaskGuid", taskGuid.toString());
		loadCommandParams.put("ViewGuid", viewGuid.toString());
		loadCommandParams.put("Identifier", requestIdentifier);
		loadCommandParams.put("Position", "0");
		loadCommandParams.put("Uri", uriString);
		loadCommandParams.put("LoadPresentationState", "1");
		
	}
	
	/**
	 * Returns the live map, so entries a caller adds, such as a session cookie, go out with the
	 * command.
	 */
	public HashMap<String, Object> getLoadCommandParams() {
		
		return loadCommandParams;
	}
	
}
