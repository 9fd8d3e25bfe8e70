package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

/**
 * The modality codes (CT, MR, ...) the server offers as search criteria.
 */
@XStreamAlias("SupportedModalities")
public class Modalities {

	@XStreamImplicit(itemFieldName = "Modality")
	private List<String> modalities;

	/**
	 * Never null.
	 */
	public List<String> getModalities() {
		return (modalities != null) ? modalities : new ArrayList<String>();
	}
}
