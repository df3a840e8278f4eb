/*
 * Stand-in for the conversion SDK's ConvertAgent, which no registry serves. It writes a Packet as
 * one OFD package (GB/T 33190): image i becomes page i, drawn over the whole page, and the page
 * form appended under page id N is stored beside page N as Pages/Page_N/PageForm.xml, where the
 * OFD engine stand-in (cpcns) finds it.
 */
package com.dorvador.ofd.custom.agent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;

import com.dorvador.ofd.custom.wrapper.Packet;
import com.dorvador.ofd.custom.wrapper.model.Common;

public class ConvertAgent {

	private static final String NS = " xmlns:ofd=\"http://www.ofdspec.org/2016\"";

	/**
	 * The page width in millimetres is the image's width, else its pixels at its dpi, else at 96
	 * dpi; the height follows the image's aspect ratio.
	 */
	public void convert(Packet packet, OutputStream out) throws ConvertException {
		try {
			ZipOutputStream zip = new ZipOutputStream(out);
			StringBuilder pages = new StringBuilder(), medias = new StringBuilder();
			List<Common> files = packet.getFiles();
			for (int i = 0; i < files.size(); i++) {
				Common file = files.get(i);
				byte[] bytes = IOUtils.toByteArray(file.getIn());
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
				if (image == null) {
					throw new IOException("Not an image: " + file.getName());
				}
				float w = file.getWidth() > 0 ? file.getWidth()
						: image.getWidth() * 25.4F / (file.getDpi() > 0 ? file.getDpi() : 96);
				float h = w * image.getHeight() / image.getWidth();
				String res = "Image_" + i + "." + file.getExt();
				int id = 4 * i;
				put(zip, "Doc_0/Res/" + res, bytes);
				medias.append("<ofd:MultiMedia ID=\"" + (id + 1) + "\" Type=\"Image\"><ofd:MediaFile>" + res
						+ "</ofd:MediaFile></ofd:MultiMedia>");
				pages.append("<ofd:Page ID=\"" + (id + 2) + "\" BaseLoc=\"Pages/Page_" + i + "/Content.xml\"/>");
				put(zip, "Doc_0/Pages/Page_" + i + "/Content.xml", ("<ofd:Page" + NS + "><ofd:Area><ofd:PhysicalBox>0 0 "
						+ w + " " + h + "</ofd:PhysicalBox></ofd:Area><ofd:Content><ofd:Layer ID=\"" + (id + 3)
						+ "\"><ofd:ImageObject ID=\"" + (id + 4) + "\" ResourceID=\"" + (id + 1) + "\" Boundary=\"0 0 " + w
						+ " " + h + "\" CTM=\"" + w + " 0 0 " + h + " 0 0\"/></ofd:Layer></ofd:Content></ofd:Page>")
						.getBytes("UTF-8"));
			}
			for (Map.Entry<Integer, InputStream> form : packet.getTemplates().entrySet()) {
				put(zip, "Doc_0/Pages/Page_" + form.getKey() + "/PageForm.xml", IOUtils.toByteArray(form.getValue()));
			}
			put(zip, "Doc_0/DocumentRes.xml", ("<ofd:Res" + NS + " BaseLoc=\"Res\"><ofd:MultiMedias>" + medias
					+ "</ofd:MultiMedias></ofd:Res>").getBytes("UTF-8"));
			put(zip, "Doc_0/Document.xml", ("<ofd:Document" + NS + "><ofd:CommonData><ofd:MaxUnitID>" + 4 * files.size()
					+ "</ofd:MaxUnitID><ofd:PageArea><ofd:PhysicalBox>0 0 210 297</ofd:PhysicalBox></ofd:PageArea>"
					+ "<ofd:DocumentRes>DocumentRes.xml</ofd:DocumentRes></ofd:CommonData><ofd:Pages>" + pages
					+ "</ofd:Pages></ofd:Document>").getBytes("UTF-8"));
			put(zip, "OFD.xml", ("<ofd:OFD" + NS + " Version=\"1.0\" DocType=\"OFD\"><ofd:DocBody><ofd:DocInfo><ofd:DocID>"
					+ UUID.randomUUID().toString().replace("-", "")
					+ "</ofd:DocID></ofd:DocInfo><ofd:DocRoot>Doc_0/Document.xml</ofd:DocRoot></ofd:DocBody></ofd:OFD>")
					.getBytes("UTF-8"));
			zip.finish();
		} catch (IOException e) {
			throw new ConvertException(e);
		}
	}

	private void put(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(bytes);
		zip.closeEntry();
	}

	public void close() {
	}
}
