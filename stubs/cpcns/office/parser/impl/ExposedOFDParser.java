/*
 * Stand-in for the OFD engine's ExposedOFDParser (cpcns), which no registry serves. It fills an
 * OFD template, as the conversion SDK stand-in writes it, with a DataRoot as DataConvertor writes
 * it: each field of Pages/Page_N/PageForm.xml with a value under pageID N is drawn into page N,
 * a TextBox as one line of text, an ImageBox as the image its Base64 value holds. The title and
 * the metadata go into the DocInfo. With target "OAP" it attaches a plain PDF of the pages,
 * written in a standard PDF font that shows other characters as "?": it is no renderer.
 */
package cpcns.office.parser.impl;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class ExposedOFDParser {

	private static final String OFD = "http://www.ofdspec.org/2016";

	private static final float PT = 72 / 25.4F;

	private String target;

	private OutputStream out;

	private Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

	public ExposedOFDParser(String target, OutputStream out) {
		this.target = target;
		this.out = out;
	}

	public void templateToOFD(String title, InputStream template, InputStream data, InputStream meta)
			throws IOException, DocumentException {
		ZipInputStream zip = new ZipInputStream(template);
		for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
			files.put(entry.getName(), IOUtils.toByteArray(zip));
		}
		// "<pageID>/<element path>/<field>" is looked up as "<pageID>/<field>"
		Map<String, String> values = new HashMap<String, String>();
		for (Element info : find(read(data), "DataInfo")) {
			String name = info.attributeValue("Name");
			values.put(name.substring(0, name.indexOf('/')) + name.substring(name.lastIndexOf('/')), info.getText());
		}
		Document ofd = read("OFD.xml");
		Element info = find(ofd, "DocInfo").get(0);
		info.addElement("ofd:Title", OFD).setText(title);
		if (meta != null) {
			Element datas = info.addElement("ofd:CustomDatas", OFD);
			for (Element e : find(read(meta), "CustomData")) {
				datas.addElement("ofd:CustomData", OFD).addAttribute("Name", e.attributeValue("Name")).setText(e.getText());
			}
		}
		String root = find(ofd, "DocRoot").get(0).getText();
		String dir = root.substring(0, root.lastIndexOf('/') + 1);
		Document doc = read(root);
		String resLoc = dir + find(doc, "DocumentRes").get(0).getText();
		Document res = read(resLoc);
		String resDir = dir + res.getRootElement().attributeValue("BaseLoc") + "/";
		Element medias = find(res, "MultiMedias").get(0);
		Element maxId = find(doc, "MaxUnitID").get(0);
		int id = Integer.parseInt(maxId.getText());
		String font = ++id + "";
		res.getRootElement().addElement("ofd:Fonts", OFD).addElement("ofd:Font", OFD).addAttribute("ID", font)
				.addAttribute("FontName", "SimSun");
		PDDocument pdf = new PDDocument();
		List<Element> pages = find(doc, "Page");
		for (int i = 0; i < pages.size(); i++) {
			String loc = dir + pages.get(i).attributeValue("BaseLoc");
			Document content = read(loc);
			Element layer = find(content, "Content").get(0).addElement("ofd:Layer", OFD).addAttribute("ID", ++id + "");
			String form = loc.substring(0, loc.lastIndexOf('/') + 1) + "PageForm.xml";
			for (Element field : files.containsKey(form) ? find(read(form), "Field") : Collections.<Element> emptyList()) {
				Element box = (Element) field.elements().get(0);
				String value = values.get(i + "/" + box.attributeValue("Name"));
				if (value == null) {
					continue;
				}
				String boundary = box.attributeValue("Boundary");
				if ("ImageBox".equals(box.getName())) {
					String[] b = boundary.split(" ");
					files.put(resDir + "Image_" + ++id, Base64.getMimeDecoder().decode(value));
					medias.addElement("ofd:MultiMedia", OFD).addAttribute("ID", id + "").addAttribute("Type", "Image")
							.addElement("ofd:MediaFile", OFD).setText("Image_" + id);
					layer.addElement("ofd:ImageObject", OFD).addAttribute("ID", ++id + "")
							.addAttribute("ResourceID", id - 1 + "").addAttribute("Boundary", boundary)
							.addAttribute("CTM", b[2] + " 0 0 " + b[3] + " 0 0");
					continue;
				}
				String size = box.attributeValue("FontSize");
				Element text = layer.addElement("ofd:TextObject", OFD).addAttribute("ID", ++id + "")
						.addAttribute("Boundary", boundary).addAttribute("Font", font).addAttribute("Size", size);
				if (box.element("Color") != null) {
					Color c = Color.decode(box.element("Color").attributeValue("Value"));
					text.addElement("ofd:FillColor", OFD).addAttribute("Value",
							c.getRed() + " " + c.getGreen() + " " + c.getBlue());
				}
				text.addElement("ofd:TextCode", OFD).addAttribute("X", "0").addAttribute("Y", size).setText(value);
			}
			write(loc, content);
			if ("OAP".equals(target)) {
				render(pdf, content, res, resDir);
			}
		}
		if ("OAP".equals(target)) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			pdf.save(bytes);
			files.put(dir + "Attachs/Document.pdf", bytes.toByteArray());
			Document attachs = DocumentHelper.createDocument();
			attachs.addElement("ofd:Attachments", OFD).addElement("ofd:Attachment", OFD).addAttribute("ID", ++id + "")
					.addAttribute("Name", "Document.pdf").addAttribute("Format", "pdf")
					.addElement("ofd:FileLoc", OFD).setText("Document.pdf");
			write(dir + "Attachs/Attachments.xml", attachs);
			doc.getRootElement().addElement("ofd:Attachments", OFD).setText("Attachs/Attachments.xml");
		}
		pdf.close();
		maxId.setText(id + "");
		write(root, doc);
		write(resLoc, res);
		write("OFD.xml", ofd);
		ZipOutputStream result = new ZipOutputStream(out);
		for (Map.Entry<String, byte[]> e : files.entrySet()) {
			result.putNextEntry(new ZipEntry(e.getKey()));
			result.write(e.getValue());
		}
		result.finish();
	}

	/**
	 * One PDF page of the page's size, with its images and its texts.
	 */
	private void render(PDDocument pdf, Document content, Document res, String resDir) throws IOException {
		Map<String, String> media = new HashMap<String, String>();
		for (Element e : find(res, "MultiMedia")) {
			media.put(e.attributeValue("ID"), resDir + e.element("MediaFile").getText());
		}
		float[] area = floats(find(content, "PhysicalBox").get(0).getText());
		PDPage page = new PDPage(new PDRectangle(area[2] * PT, area[3] * PT));
		pdf.addPage(page);
		PDPageContentStream cs = new PDPageContentStream(pdf, page);
		for (Element e : find(content, "ImageObject")) {
			String file = media.get(e.attributeValue("ResourceID"));
			float[] b = floats(e.attributeValue("Boundary"));
			cs.drawImage(PDImageXObject.createFromByteArray(pdf, files.get(file), file), b[0] * PT,
					(area[3] - b[1] - b[3]) * PT, b[2] * PT, b[3] * PT);
		}
		for (Element e : find(content, "TextObject")) {
			float[] b = floats(e.attributeValue("Boundary"));
			Element code = e.element("TextCode");
			float[] rgb = floats(e.element("FillColor") != null ? e.element("FillColor").attributeValue("Value") : "0 0 0");
			cs.setNonStrokingColor(new Color((int) rgb[0], (int) rgb[1], (int) rgb[2]));
			cs.beginText();
			cs.setFont(PDType1Font.HELVETICA, Float.parseFloat(e.attributeValue("Size")) * PT);
			cs.newLineAtOffset((b[0] + Float.parseFloat(code.attributeValue("X"))) * PT,
					(area[3] - b[1] - Float.parseFloat(code.attributeValue("Y"))) * PT);
			cs.showText(code.getText().replaceAll("[^\\x20-\\x7E]", "?"));
			cs.endText();
		}
		cs.close();
	}

	private static float[] floats(String value) {
		String[] parts = value.trim().split("\\s+");
		float[] result = new float[parts.length];
		for (int i = 0; i < parts.length; i++) {
			result[i] = Float.parseFloat(parts[i]);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static List<Element> find(Node node, String name) {
		return node.selectNodes("//*[local-name()='" + name + "']");
	}

	private Document read(String path) throws DocumentException {
		return read(new ByteArrayInputStream(files.get(path)));
	}

	private static Document read(InputStream in) throws DocumentException {
		return new SAXReader().read(in);
	}

	private void write(String path, Document xml) throws IOException {
		files.put(path, xml.asXML().getBytes("UTF-8"));
	}
}
