/*
 * Carries one demo server bound from XML by XStream, each field filled from the child element its
 * alias names; the class has getters only, so values come from that binding.
 */
package com.jalnetia.resmd.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * One entry of the demo server list.
 */
@XStreamAlias("DemoServer")
public class DemoServer {

	@XStreamAlias("Name")
	private String name;

	@XStreamAlias("Address")
	private String address;

	/**
	 * A missing SecureConnection element leaves this false.
	 */
	@XStreamAlias("SecureConnection")
	private boolean secureConnection;

	@XStreamAlias("DemoUsername")
	private String demoUsername;

	@XStreamAlias("DemoPassword")
	private String demoPassword;

	public String getName() {
		return name;
	}

	/**
	 * "host" or "host:port".
	 */
	public String getAddress() {
		return address;
	}

	public boolean isSecureConnection() {
		return secureConnection;
	}

	public String getDemoUsername() {
		return demoUsername;
	}

	public String getDemoPassword() {
		return demoPassword;
	}
}
