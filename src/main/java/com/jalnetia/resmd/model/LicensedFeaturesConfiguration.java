package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.InputStream;

/**
 * The server's licensed-features answer, read when connecting:
 * &lt;LicensedFeatures&gt;&lt;CollaborationAllowed&gt;true&lt;/CollaborationAllowed&gt;&lt;/LicensedFeatures&gt;.
 * A feature left out is not licensed.
 */
@XStreamAlias("LicensedFeatures")
public class LicensedFeaturesConfiguration {

	@XStreamAlias("CollaborationAllowed")
	private boolean collaborationAllowed;

	/**
	 * Reads the answer; a malformed one throws com.thoughtworks.xstream.XStreamException.
	 */
	public static LicensedFeaturesConfiguration fromXML(InputStream input) {
		return XmlBinding.read(LicensedFeaturesConfiguration.class, input, LicensedFeaturesConfiguration.class);
	}

	public boolean isCollaborationAllowed() {
		return collaborationAllowed;
	}
}
