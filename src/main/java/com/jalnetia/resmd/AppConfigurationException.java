package com.jalnetia.resmd;

/**
 * The application's configuration resource cannot be read. Unchecked, since the configuration is
 * part of the build.
 */
public class AppConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AppConfigurationException(Throwable cause) {
		super(cause);
	}
}
