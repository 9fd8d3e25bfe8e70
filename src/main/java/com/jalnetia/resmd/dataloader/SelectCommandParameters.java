/*
 * Builds the JDOM Parameters element for a SelectData command. Either constructor writes the same
 * flat children (task and view GUIDs, a study/repository identifier, position, volume name, slice
 * range) and then appends a nested Parameters element that holds name/value pairs for the volume
 * name and slice range. The first constructor uses a fixed slice range, while the second takes the
 * name and range from a volume. The result can be read as a tree or serialized to an XML string.
 */
package com.jalnetia.resmd.dataloader;

import com.jalnetia.resmd.model.ResmdVolume;

import java.util.UUID;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class SelectCommandParameters {

	private Element selectCommandParams;
		
	
	public SelectCommandParameters(UUID viewGuid, UUID taskGuid, String volumeName, String studyinstanceUid, String repositoryName) {
		
			
		String requestIdentifier = "StudyInstanceUID=" + studyinstanceUid+
		                           "&DicomRepository=" + repositoryName;
		
		// Fixed default range from 0 to 4096, used when only a volume name is known.
		String startSlice = "0";
		String endSlice = "4096";
		
		selectCommandParams= new Element("Parameters");
		
		
		selectCommandParams.addContent(new Element("TaskGuid").addContent(taskGuid.toString()));
		selectCommandParams.addContent(new Element("ViewGuid").addContent(viewGuid.toString()));	
		selectCommandParams.addContent(new Element("Identifier").addContent(requestIdentifier));
		selectCommandParams.addContent(new Element("Position").addContent("0"));	
		selectCommandParams.addContent(new Element("VolumeName").addContent(volumeName));	
		selectCommandParams.addContent(new Element("StartSlice").addContent(startSlice));
		selectCommandParams.addContent(new Element("EndSlice").addContent(endSlice.toString()));

		// preserve the same format as LoadData
		Element parameters =new Element ("Parameters");	
		
		addLoadParameter(parameters, "volumeName", volumeName);
		addLoadParameter(parameters, "startSlice", "0"); 
		addLoadParameter(parameters, "endSlice", endSlice + ""); 
		
		selectCommandParams.addContent(parameters);
		
	}
	
	public SelectCommandParameters(UUID viewGuid, UUID taskGuid, ResmdVolume resmdVolume, String studyinstanceUid, String repositoryName) {

		String requestIdentifier = "StudyInstanceUID=" + studyinstanceUid+
		                           "&DicomRepository=" + repositoryName;
		
		String volumeName = resmdVolume.getName();
		// Start and end come from the volume's subset fields; a null end makes the toString call
		// below throw a NullPointerException.
		String startSlice = resmdVolume.getSubsetStart();
		String endSlice = resmdVolume.getSubsetEnd();
		
		selectCommandParams= new Element("Parameters");
		
		
		selectCommandParams.addContent(new Element("TaskGuid").addContent(taskGuid.toString()));
		selectCommandParams.addContent(new Element("ViewGuid").addContent(viewGuid.toString()));	
		selectCommandParams.addContent(new Element("Identifier").addContent(requestIdentifier));
		selectCommandParams.addContent(new Element("Position").addContent("0"));	
		selectCommandParams.addContent(new Element("VolumeName").addContent(volumeName));	
		selectCommandParams.addContent(new Element("StartSlice").addContent(startSlice));
		selectCommandParams.addContent(new Element("EndSlice").addContent(endSlice.toString()));
		
		// preserve the same format as LoadData
		Element parameters=new Element ("Parameters");	
		
		addLoadParameter(parameters, "volumeName", volumeName);
		
		addLoadParameter(parameters, "startSlice", "" + startSlice);  
		addLoadParameter(parameters, "endSlice", endSlice + ""); 
		
		selectCommandParams.addContent(parameters);	
		
	}
	
	/**
	 * Appends one Parameter with Name and Value children, e.g. name "endSlice" and value "4096"
	 * give Name=endSlice and Value=4096.
	 */
	private void addLoadParameter(Element parameters, String name, String value) {
		
		Element parameter = new Element("Parameter");
		parameter.addContent(new Element ("Name").addContent(name));
		parameter.addContent(new Element ("Value").addContent(value));
		
		parameters.addContent(parameter);
	
	}
	
	public Element getSelectCommandParams() {
		
		return selectCommandParams;
	}
	
	/**
	 * Serializes the flat element, nested list included, with XMLOutputter's default format.
	 */
	public String getParamsAsString() {
		
		XMLOutputter out = new XMLOutputter();

		return out.outputString(selectCommandParams);	
	}

	
}
