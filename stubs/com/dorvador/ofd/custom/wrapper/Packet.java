/*
 * Stand-in for the conversion SDK's Packet, which no registry serves: the images and the page
 * forms that one ConvertAgent.convert call turns into an OFD template.
 */
package com.dorvador.ofd.custom.wrapper;

import java.io.Closeable;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;

import com.dorvador.ofd.custom.wrapper.model.Common;

public class Packet implements Closeable {

	private List<Common> files = new ArrayList<Common>();

	private Map<Integer, InputStream> templates = new TreeMap<Integer, InputStream>();

	public Packet(Const.PackType type, Const.Target target) {
	}

	public void file(Common file) {
		files.add(file);
	}

	public void appendTemplate(int pageId, InputStream form) {
		templates.put(pageId, form);
	}

	public List<Common> getFiles() {
		return files;
	}

	public Map<Integer, InputStream> getTemplates() {
		return templates;
	}

	@Override
	public void close() {
		for (Common file : files) {
			IOUtils.closeQuietly(file.getIn());
		}
		for (InputStream form : templates.values()) {
			IOUtils.closeQuietly(form);
		}
	}
}
