/*
 * Collects the boxes of one page and owns a stream that keeps written content in memory up to a
 * threshold, then spills it to a temporary file. Callers write through store() and read back with
 * getInputStream(), which serves the bytes from memory or from the file, wherever the data ended
 * up; close() releases the stream.
 */
package dorvador.ofd.custom.agent.nw.pojo;

import com.dorvador.ofd.custom.wrapper.io.AutoDeleteFileInputStream;

import cpcns.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.DeferredFileOutputStream;
import org.dom4j.Element;

public class Page implements Closeable {

	private int id;

	private List<Box> boxs;
	
	/**
	 * The threshold is 2 * 1024 * 1024 = 2,097,152 bytes; larger content goes to a "form-*.xml"
	 * file in the system temp directory.
	 */
	private DeferredFileOutputStream out = new DeferredFileOutputStream(2 * 1024 * 1024, "form-", ".xml", FileUtils.getTempDirectory());

	public int getId() {
		return id;
	}

	/**
	 * 页码
	 * 
	 * @param id
	 */
	public void setId(int id) {
		this.id = id;
	}

	public List<Box> getBoxs() {
		if (boxs == null) {
			boxs = new ArrayList<Box>();
		}
		return boxs;
	}

	public void addBox(Box box) {
		if (boxs == null) {
			boxs = new ArrayList<Box>();
		}
		boxs.add(box);
	}

	public OutputStream store() {
		return out;
	}

	public InputStream getInputStream() throws FileNotFoundException {
		if (out == null) {
			return null;
		}
		if (out.isInMemory()) {
			return new ByteArrayInputStream(out.getData());
		} else {
			return new AutoDeleteFileInputStream(out.getFile());
		}
	}
	
	public void createNode(Element root) {
		// Each box becomes a Field element wrapping a child named by its type(), e.g.
		// Field/TextBox, which the box then fills.
		for (Box box : getBoxs()) {
			Element field = root.addElement("Field");
			Element e = field.addElement(box.type());
			box.createNode(e);
		}
	}

	public void close() throws IOException {
		IOUtils.closeQuietly(out);
	}
}
