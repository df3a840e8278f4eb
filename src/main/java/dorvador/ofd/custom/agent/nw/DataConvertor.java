/*
 * Reads a customer XML data document and flattens the children of each Page element into a map
 * keyed by page ID plus element path. It then writes the map back out as a DataRoot document of
 * DataInfo entries. covert must run before getInputStream, which reads the buffered result. close
 * releases the buffer and the source stream, and a repeated call only logs a warning.
 */
package dorvador.ofd.custom.agent.nw;

import com.dorvador.ofd.custom.wrapper.io.AutoDeleteFileInputStream;

import cpcns.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.DeferredFileOutputStream;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解析客户数据，转换为OFD数据(DataRoot)
 * 使用Page节点区分新一页，pageID为页码：
		<Page pageID="0">
			<Field1>test</Field1>
			<!-- 注释示例 -->
			<Field1>test</Field1>
		</Page>
 * @see XMLConvertor
 */
public class DataConvertor extends XMLConvertor {
	private static Logger log = LoggerFactory.getLogger(DataConvertor.class);
	/**
	 * Keys are unique, so a second child with the same path on the same page replaces the first.
	 * Because this is a HashMap, DataInfo entries are written in no fixed order.
	 */
	private Map<String, String> data = new HashMap<String, String>();

	private DeferredFileOutputStream out;
	private InputStream source;
	private boolean isClean;

	/**
	 * 数据转换
	 * @param source
	 * @throws Exception
	 */
	@Override
	public void covert(InputStream source) throws Exception {
		this.source = source;
		// Output stays in memory up to 1 MiB (1048576 bytes) and spills into a data-*.xml file in
		// the system temp directory beyond that.
		out = new DeferredFileOutputStream(1024 * 1024, "data-", ".xml", FileUtils.getTempDirectory());
		SAXReader reader = new SAXReader();
		// 禁止加载外部实体及DTD
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document = reader.read(source);
		Element root = document.getRootElement();

		// 数据提取
		praseXML(root);

		// 转换为ofd数据
		toOFDData();
		isClean= false;
	}

	private void praseXML(Element root) {
		List<Element> list = root.selectNodes("Page");
		for (Element element : list) {
			String id = element.attributeValue("pageID");
			Iterator<Element> iterator = element.elementIterator();
			while (iterator.hasNext()) {
				Element ce = iterator.next();
				// For Page pageID="0" under a root named Data, child Field1 gives key
				// "0/Data/Page/Field1"; a missing pageID makes the key start with "null".
				data.put(id + ce.getPath(), ce.getText());
			}
		}
	}

	private void toOFDData() throws IOException {
		log.debug("toOFDData start");
		Document xml = DocumentHelper.createDocument();
		xml.setXMLEncoding("UTF-8");
		Element root = DocumentHelper.createElement("DataRoot");
		xml.setRootElement(root);
		for (Map.Entry<String, String> en : data.entrySet()) {
			// Every CR and LF is stripped from the value before it is wrapped in CDATA.
			root.addElement("DataInfo").addAttribute("Name", en.getKey()).addCDATA(en.getValue().replaceAll("(\r\n|\r|\n|\n\r)",""));
		}
		writeXML(xml, out);
	}

	public InputStream getInputStream() throws FileNotFoundException {
		if (out == null) {
			return null;
		}
		// In-memory data is returned as a byte stream; otherwise the spilled temp file is opened.
		if (out.isInMemory()) {
			return new ByteArrayInputStream(out.getData());
		}
		return new AutoDeleteFileInputStream(out.getFile());
	}

	@Override
	public void close() throws IOException {
		if(isClean){
			log.warn("Cache cleared");
			return;
		}
		IOUtils.closeQuietly(out);
		IOUtils.closeQuietly(source);
		isClean= true;
	}

	public static void main(String[] args) {
	}
}
