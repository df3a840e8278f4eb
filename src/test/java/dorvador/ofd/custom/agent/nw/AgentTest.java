/*
 * Tests Agent end to end. Each test writes its inputs (PNGs, the form, data) as temporary files
 * and runs one Agent call into a byte stream. It then unzips the resulting OFD package into a map
 * from entry name to bytes and checks single entries by substring. template() runs the first step
 * (image plus FORM into a template file), so the fill tests start from a real template. data()
 * gives values for Name and Photo but none for Note. Two tests change static state or fixed paths:
 * cleanRemovesTheCache sets Agent.cacheDir, and mainFillsTheDemoTemplate works in a fixed folder.
 */
package dorvador.ofd.custom.agent.nw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dorvador.ofd.custom.agent.ConvertAgent;
import com.dorvador.ofd.custom.agent.ConvertException;
import com.dorvador.ofd.custom.wrapper.PackException;

import dorvador.ofd.custom.agent.nw.pojo.ImageModel;

public class AgentTest {

	/**
	 * One page form for page 0 with three fields. Name is red with a 12 pt font size, Photo is an
	 * image field, and Note gets a value only in the stream test, so it shows when an unfilled
	 * field is skipped.
	 */
	private static final String FORM = "<ofd:PageForm xmlns:ofd=\"http://www.ofdspec.org\"><Page PageID=\"0\">"
			+ "<TextBox Name=\"Name\" X=\"10\" Y=\"10\" Width=\"50\" Height=\"10\" FontSize=\"12\" Color=\"#FF0000\"/>"
			+ "<ImageBox Name=\"Photo\" X=\"10\" Y=\"30\" Width=\"20\" Height=\"20\"/>"
			+ "<TextBox Name=\"Note\" X=\"10\" Y=\"60\" Width=\"50\" Height=\"10\"/></Page></ofd:PageForm>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A new Agent per test, since JUnit creates a new instance of the class for every test method.
	 */
	private Agent agent = new Agent(new ConvertAgent());

	/**
	 * Writes an all-black RGB PNG of w by h pixels; only its size matters to the page-size checks.
	 */
	private File png(String name, int w, int h) throws IOException {
		File file = tmp.newFile(name);
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	private File text(String name, String text) throws IOException {
		File file = tmp.newFile(name);
		FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
		return file;
	}

	/**
	 * Reads the whole OFD package into memory, keyed by entry path such as
	 * "Doc_0/Pages/Page_0/Content.xml".
	 */
	private static Map<String, byte[]> unzip(byte[] ofd) throws IOException {
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(ofd));
		// IOUtils.toByteArray on a ZipInputStream stops at the end of the current entry, so each
		// value holds exactly one entry's bytes.
		for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
			files.put(e.getName(), IOUtils.toByteArray(zip));
		}
		return files;
	}

	/**
	 * Throws NullPointerException if the entry is absent, so a missing entry fails the test rather
	 * than passing a contains check.
	 */
	private static String entry(Map<String, byte[]> files, String name) {
		return new String(files.get(name), StandardCharsets.UTF_8);
	}

	/** A 200x100 image, 100 mm wide, with FORM on page 0. */
	private File template() throws Exception {
		File template = tmp.newFile("template.ofd");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// 100 is the page width in millimetres; the 200x100 image keeps its 2:1 ratio, so the page
		// is 100 by 50.
		agent.imageToTemplate(png("scan.png", 200, 100), out, 100, text("form.xml", FORM));
		FileUtils.writeByteArrayToFile(template, out.toByteArray());
		return template;
	}

	private String data() throws IOException {
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", photo);
		// A 4x4 PNG as Base64 for Photo, plus "Alice" for Name, both under pageID 0; Note gets no
		// value.
		return "<Data><Page pageID=\"0\"><Name>Alice</Name><Photo>" + Base64.getEncoder().encodeToString(photo.toByteArray())
				+ "</Photo></Page></Data>";
	}

	@Test
	public void imageToTemplateMakesOnePageWithTheForm() throws Exception {
		Map<String, byte[]> ofd = unzip(FileUtils.readFileToByteArray(template()));
		// 50.0 comes from 100 * 100 / 200: the given width times the image's height over its
		// width.
		assertTrue(entry(ofd, "Doc_0/Pages/Page_0/Content.xml").contains("<ofd:PhysicalBox>0 0 100.0 50.0<"));
		// The form's X, Y, Width and Height are rewritten as one Boundary in that order.
		assertTrue(entry(ofd, "Doc_0/Pages/Page_0/PageForm.xml").contains("Name=\"Photo\" Boundary=\"10.0 30.0 20.0 20.0\""));
		assertTrue(ofd.containsKey("Doc_0/Res/Image_0.png"));
	}

	@Test
	public void imageToTemplateSizesEachPageAndKeepsFormPageIds() throws Exception {
		String form = "<PageForm><Page PageID=\"0\"/><Page PageID=\"1\"><TextBox Name=\"A\"/></Page></PageForm>";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Width 0 for the second image means no width is set; Page 0 of the form has no fields and
		// page 1 has one.
		agent.imageToTemplate(Arrays.asList(png("a.png", 200, 100), png("b.png", 96, 192)), out, new float[] { 100, 0 },
				text("form.xml", form));
		Map<String, byte[]> ofd = unzip(out.toByteArray());
		assertTrue(entry(ofd, "Doc_0/Pages/Page_0/Content.xml").contains("0 0 100.0 50.0<"));
		// no width: the image's pixels at 96 dpi
		assertTrue(entry(ofd, "Doc_0/Pages/Page_1/Content.xml").contains("0 0 25.4 50.8<"));
		// Page 0 of the form has no field, so no PageForm.xml is stored for it.
		assertFalse(ofd.containsKey("Doc_0/Pages/Page_0/PageForm.xml"));
		// The form's PageID 1 lands beside the second page, so form pages map to image pages by
		// id, not by order in the form.
		assertTrue(entry(ofd, "Doc_0/Pages/Page_1/PageForm.xml").contains("Name=\"A\""));
	}

	@Test(expected = PackException.class)
	public void imageToTemplateRejectsAFileWithoutExtension() throws Exception {
		// The PNG is written to a file named "scan" with no extension, which is expected to fail
		// with PackException.
		agent.imageToTemplate(Arrays.asList(png("scan", 10, 10)), new ByteArrayOutputStream(), new float[] { 0 },
				text("form.xml", FORM));
	}

	@Test
	public void imageToTemplateRescalesImageModelsToTheirBoxes() throws Exception {
		// Both models reuse one 40x40 square, so the expected page sizes can only come from each
		// model's own 100x50 and 30x60 values, not from the pixels.
		BufferedImage square = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		agent.imageToTemplate(Arrays.asList(new ImageModel(square, 100, 50, "png", "a"),
				new ImageModel(square, 30, 60, "png", "b")), out, text("form.xml", FORM));
		Map<String, byte[]> ofd = unzip(out.toByteArray());
		assertTrue(entry(ofd, "Doc_0/Pages/Page_0/Content.xml").contains("0 0 100.0 50.0<"));
		assertTrue(entry(ofd, "Doc_0/Pages/Page_1/Content.xml").contains("0 0 30.0 60.0<"));
	}

	@Test
	public void templateToOFDFillsFieldsTitleAndMeta() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The meta stream's one CustomData is expected to be copied into OFD.xml.
		agent.templateToOFD("Invoice", template(), text("data.xml", data()), out, new ByteArrayInputStream(
				"<CustomDatas><CustomData Name=\"No\">42</CustomData></CustomDatas>".getBytes(StandardCharsets.UTF_8)));
		Map<String, byte[]> ofd = unzip(out.toByteArray());
		String page = entry(ofd, "Doc_0/Pages/Page_0/Content.xml");
		// Size 4.23 is 12 pt in millimetres (12 * 25.4 / 72 ≈ 4.23). The text's baseline Y equals
		// that size, and #FF0000 becomes the RGB triple "255 0 0".
		assertTrue(page.contains("Boundary=\"10.0 10.0 50.0 10.0\" Font=\"5\" Size=\"4.23\"><ofd:FillColor Value=\"255 0 0\"/>"
				+ "<ofd:TextCode X=\"0\" Y=\"4.23\">Alice<"));
		// The expected 8 follows from IDs numbered after the template's MaxUnitID of 4: 5 for the
		// font, 6 for the new layer, 7 for Name's text object, then 8 for the photo's media.
		assertTrue(page.contains("ResourceID=\"8\" Boundary=\"10.0 30.0 20.0 20.0\""));
		assertTrue(entry(ofd, "Doc_0/DocumentRes.xml").contains("<ofd:MediaFile>Image_8<"));
		// The stored image is the 4x4 PNG decoded from data(), not the page scan.
		assertEquals(4, ImageIO.read(new ByteArrayInputStream(ofd.get("Doc_0/Res/Image_8"))).getWidth());
		String info = entry(ofd, "OFD.xml");
		// The title is expected ahead of the custom data in the DocInfo.
		assertTrue(info.contains("<ofd:Title>Invoice</ofd:Title><ofd:CustomDatas><ofd:CustomData Name=\"No\">42<"));
		// Plain templateToOFD adds no PDF attachment; compare templateToOFDAndPDFAttachesThePDF.
		assertFalse(ofd.containsKey("Doc_0/Attachs/Document.pdf"));
	}

	@Test
	public void templateToOFDFromStreamsWithoutMetaLeavesFieldsWithoutValueEmpty() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The stream overload has no meta argument, and the data names only Note.
		agent.templateToOFD("t", new FileInputStream(template()),
				new ByteArrayInputStream("<D><Page pageID=\"0\"><Note>n</Note></Page></D>".getBytes()), out);
		Map<String, byte[]> ofd = unzip(out.toByteArray());
		String page = entry(ofd, "Doc_0/Pages/Page_0/Content.xml");
		assertTrue(page.contains(">n</ofd:TextCode>"));
		// Photo has no value here, so no image object with its boundary may appear.
		assertFalse(page.contains("Boundary=\"10.0 30.0"));
		// With no meta, no CustomDatas element is expected in OFD.xml.
		assertFalse(entry(ofd, "OFD.xml").contains("CustomDatas"));
	}

	@Test
	public void templateToOFDWithMissingFiles() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A template that does not exist is expected to return quietly without throwing, and to
		// write nothing.
		agent.templateToOFD("t", new File(tmp.getRoot(), "none.ofd"), text("data.xml", data()), out);
		assertEquals(0, out.size());
		try {
			// A data file that does not exist must throw ConvertException, again before any byte
			// is written.
			agent.templateToOFD("t", template(), new File(tmp.getRoot(), "none.xml"), out);
			fail();
		} catch (ConvertException e) {
			assertEquals(0, out.size());
		}
	}

	@Test
	public void templateToOFDAndPDFAttachesThePDF() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A null meta is passed here; the test expects the PDF attachment to work without it.
		agent.templateToOFDAndPDF("t", template(), text("data.xml", data()), out, null);
		Map<String, byte[]> ofd = unzip(out.toByteArray());
		assertTrue(entry(ofd, "Doc_0/Document.xml").contains("<ofd:Attachments>Attachs/Attachments.xml<"));
		assertTrue(entry(ofd, "Doc_0/Attachs/Attachments.xml").contains("<ofd:FileLoc>Document.pdf<"));
		PDDocument pdf = PDDocument.load(ofd.get("Doc_0/Attachs/Document.pdf"));
		// A 100 mm page is about 283.46 PDF points, since one point is 25.4 / 72 mm.
		assertEquals(100 * 72 / 25.4, pdf.getPage(0).getMediaBox().getWidth(), 0.01);
		// Only Name has text on the page, so the extracted PDF text is "Alice" alone.
		assertEquals("Alice", new PDFTextStripper().getText(pdf).trim());
		pdf.close();
	}

	@Test
	public void cleanRemovesTheCache() throws Exception {
		// Sets a static field, so the new folder stays as Agent's cache for any later test in the
		// same JVM.
		Agent.cacheDir = tmp.newFolder("cache");
		// Puts a file in the cache folder, so clean has to remove a non-empty folder.
		text("cache/a", "a");
		agent.clean();
		assertFalse(Agent.cacheDir.exists());
	}

	@Test
	public void closeClosesTheConvertAgent() throws Exception {
		// A one-element array, because the anonymous class can only capture a final local but may
		// change its contents.
		final boolean[] closed = { false };
		new Agent(new ConvertAgent() {
			@Override
			public void close() {
				closed[0] = true;
			}
		}).close();
		assertTrue(closed[0]);
	}

	/** Runs in target/ (surefire's working folder), as the demo's paths are relative on Linux. */
	@Test
	public void mainFillsTheDemoTemplate() throws Exception {
		File dir = new File("D:/demo/test2");
		// Clears the tree of an earlier run first, so the add.ofd checked below can only come from
		// this run.
		FileUtils.deleteQuietly(new File("D:"));
		FileUtils.copyFile(template(), new File(dir, "0-temp2.ofd"));
		FileUtils.writeStringToFile(new File(dir, "data.xml"), data(), StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(dir, "customDatas.xml"),
				"<CustomDatas><CustomData Name=\"No\">7</CustomData></CustomDatas>", StandardCharsets.UTF_8);
		// main is expected to read 0-temp2.ofd, data.xml and customDatas.xml from that folder and
		// write add.ofd there.
		Agent.main(new String[0]);
		Map<String, byte[]> ofd = unzip(FileUtils.readFileToByteArray(new File(dir, "add.ofd")));
		assertTrue(entry(ofd, "Doc_0/Pages/Page_0/Content.xml").contains(">Alice</ofd:TextCode>"));
		// The title "demo" and CustomData 7 come from main's own arguments and the customDatas.xml
		// written above.
		assertTrue(entry(ofd, "OFD.xml").contains("<ofd:Title>demo</ofd:Title><ofd:CustomDatas><ofd:CustomData Name=\"No\">7<"));
	}
}
