/*
 * Parses a page form XML template into Page objects holding TextBox and ImageBox entries. Each
 * page is then rendered as its own PageForm document in the ofd namespace and stored on the page.
 * covert must run before getPages, and the returned list is the live field, so callers have to use
 * it before close. close closes the source and every page, then empties the list; a second close
 * only logs a warning.
 */
package dorvador.ofd.custom.agent.nw;

import cpcns.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

import dorvador.ofd.custom.agent.nw.pojo.Box;
import dorvador.ofd.custom.agent.nw.pojo.ImageBox;
import dorvador.ofd.custom.agent.nw.pojo.Page;
import dorvador.ofd.custom.agent.nw.pojo.TextBox;

/**
 * 解析标准Form模板
 * 
 * 标准格式示例如下：
 *	<ofd:PageForm xmlns:ofd="http://www.ofdspec.org">
 *	  <Page PageID="0">
 *	    <TextBox Name="Field1" X="10" Y="10" Width="50" Height="10" FontSize="8" Color="#000000"/>
 *	    <TextBox Name="Field2" X="10" Y="30" Width="80" Height="10" FontSize="8" MultiLine="true"/>
 *	    <ImageBox Name="Photo" X="10" Y="50" Width="30" Height="40"/>
 *	  </Page>
 *	</ofd:PageForm>

 * @see Box
 */
public class FormConvertor extends XMLConvertor {
	private static Logger log = LoggerFactory.getLogger(FormConvertor.class);
	private static final String TEXT = "TextBox";
	private static final String IMAGE = "ImageBox";
	/**
	 * covert does not clear this list, so converting a second source adds its pages to those
	 * already held and re-renders all of them.
	 */
	private List<Page> pages = new ArrayList<Page>();

	private InputStream source;
	private boolean isClean;

	@Override
	public void covert(InputStream source) throws DocumentException, IOException {
		this.source = source;
		SAXReader reader = new SAXReader();
		// 禁止加载外部实体及DTD
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// A failure to disable a parser feature is reported as a DocumentException, so covert
			// keeps its declared exceptions.
			throw new DocumentException(e);
		}
		Document document = reader.read(source);
		Element root = document.getRootElement();

		// 数据提取
		praseXML(root);

		for (Page page : pages) {
			toOFDForm(page);
		}
		isClean= false;
	}

	private void praseXML(Element root) {
		List<Element> list = root.elements();
		for (Element e : list) {
			// Matches any child whose name contains Page, so a name such as PageGroup is also
			// treated as a page.
			if(!e.getName().contains("Page")){
				continue;
			}
			Page page = new Page();
			// 解析出页码
			page.setId(Integer.valueOf(e.attributeValue("PageID")));
			Iterator<Element> iterator = e.elementIterator();
			while (iterator.hasNext()) {
				Element ce = iterator.next();
				String name = ce.getName();
				Box box = null;
				if (TEXT.equals(name)) {
					box = new TextBox();
				} else if ( IMAGE.equals(name)) {
					box = new ImageBox();
				}
				if (box != null) {
					box.setPage(page);
					// 解析出坐标宽高及标签名称
					box.prase(ce);
					page.addBox(box);
				}
			}
			// Pages with no TextBox or ImageBox children are dropped; other child elements were
			// already skipped above.
			if(!page.getBoxs().isEmpty()){
				pages.add(page);
			}

		}
	}

	private void toOFDForm(Page page) throws IOException {
		Document xml = DocumentHelper.createDocument();
		xml.setXMLEncoding("UTF-8");
		Element root = DocumentHelper.createElement("PageForm");
		xml.setRootElement(root);
		Namespace ns= new Namespace("ofd", "http://www.ofdspec.org");
		root.add(ns);
		page.createNode(root);
		writeXML(xml, page.store());
	}

	@Override
	public void close() {
		if(isClean){
			log.warn("Cache cleared");
			return;
		}
		IOUtils.closeQuietly(source);
		for (Page page : pages) {
			try {
				page.close();
			} catch (IOException e) {
				log.error(e.getMessage());
			}
		}
		pages.clear();
		isClean= true;
	}

	public List<Page> getPages() {
		return pages;
	}

	public static void main(String[] args) {
	}
}
