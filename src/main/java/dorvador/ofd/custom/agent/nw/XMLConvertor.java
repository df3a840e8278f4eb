package dorvador.ofd.custom.agent.nw;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * 客户XML转换的基类：解析客户XML，以UTF-8写出转换后的OFD XML
 * @see DataConvertor
 * @see FormConvertor
 */
public abstract class XMLConvertor implements Closeable {

	/**
	 * 转换
	 * @param source 客户XML
	 * @throws Exception
	 */
	public abstract void covert(InputStream source) throws Exception;

	/**
	 * Writes the document as UTF-8, without indenting or trimming any text, then closes the
	 * stream so that everything written can be read back, from memory or from the spilled file.
	 */
	protected void writeXML(Document xml, OutputStream out) throws IOException {
		XMLWriter writer = new XMLWriter(out, new OutputFormat(null, false, "UTF-8"));
		writer.write(xml);
		writer.close();
	}
}
