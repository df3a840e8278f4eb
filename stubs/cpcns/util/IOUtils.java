/*
 * Stand-in for the OFD engine's IOUtils, which no registry serves; it hands on to commons-io.
 */
package cpcns.util;

import java.io.Closeable;

public class IOUtils {

	public static void closeQuietly(Closeable closeable) {
		org.apache.commons.io.IOUtils.closeQuietly(closeable);
	}
}
