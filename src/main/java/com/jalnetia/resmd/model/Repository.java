package com.jalnetia.resmd.model;

/**
 * A data source of the server that searches can be restricted to. Written by RepositoryConverter.
 */
public class Repository {

	private final String name;
	private final boolean enabled;

	public Repository(String name, boolean enabled) {
		this.name = name;
		this.enabled = enabled;
	}

	public String getName() {
		return name;
	}

	/**
	 * Whether the user searches this repository.
	 */
	public boolean isEnabled() {
		return enabled;
	}
}
