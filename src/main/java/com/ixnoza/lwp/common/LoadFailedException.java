package com.ixnoza.lwp.common;

/**
 * Thrown when a settings file or banner image cannot be read from its source.
 */
public class LoadFailedException extends Exception {
	private static final long serialVersionUID = 1L;
}
