/*
 * Stand-in for the conversion SDK's PackException, which no registry serves.
 */
package com.dorvador.ofd.custom.wrapper;

public class PackException extends Exception {

	private static final long serialVersionUID = 1L;

	public PackException(String message) {
		super(message);
	}
}
