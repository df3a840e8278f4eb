/*
 * Stand-in for the conversion SDK's Common, which no registry serves: one image of a Packet, with
 * its page width in millimetres or its dpi, or neither.
 */
package com.dorvador.ofd.custom.wrapper.model;

import java.io.InputStream;

public class Common {

	private String name, ext;

	private float width;

	private int dpi;

	private InputStream in;

	public Common(String name, String ext, float width, InputStream in) {
		this(name, ext, in);
		this.width = width;
	}

	public Common(String name, String ext, int dpi, InputStream in) {
		this(name, ext, in);
		this.dpi = dpi;
	}

	public Common(String name, String ext, InputStream in) {
		this.name = name;
		this.ext = ext;
		this.in = in;
	}

	public String getName() {
		return name;
	}

	public String getExt() {
		return ext;
	}

	public float getWidth() {
		return width;
	}

	public int getDpi() {
		return dpi;
	}

	public InputStream getIn() {
		return in;
	}
}
