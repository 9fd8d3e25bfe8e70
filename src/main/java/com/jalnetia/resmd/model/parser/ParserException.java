package com.jalnetia.resmd.model.parser;

/**
 * A structured report document that cannot be read or parsed.
 */
public class ParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParserException(Throwable cause) {
		super(cause);
	}
}
