/*
 * Stand-in for the conversion SDK's ConvertException, which no registry serves.
 */
package com.dorvador.ofd.custom.agent;

public class ConvertException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConvertException(Exception cause) {
		super(cause);
	}
}
