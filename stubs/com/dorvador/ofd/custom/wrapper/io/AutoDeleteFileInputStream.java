/*
 * Stand-in for the conversion SDK's AutoDeleteFileInputStream, which no registry serves: a
 * FileInputStream that deletes its file when closed.
 */
package com.dorvador.ofd.custom.wrapper.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AutoDeleteFileInputStream extends FileInputStream {

	private File file;

	public AutoDeleteFileInputStream(File file) throws FileNotFoundException {
		super(file);
		this.file = file;
	}

	@Override
	public void close() throws IOException {
		super.close();
		file.delete();
	}
}
