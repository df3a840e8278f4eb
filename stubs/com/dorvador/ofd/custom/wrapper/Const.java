/*
 * Stand-in for the conversion SDK's constants, which no registry serves.
 */
package com.dorvador.ofd.custom.wrapper;

public class Const {

	public enum PackType {
		COMMON
	}

	/**
	 * OFD, or OAP: OFD with a PDF attached.
	 */
	public enum Target {
		OFD, OAP
	}
}
