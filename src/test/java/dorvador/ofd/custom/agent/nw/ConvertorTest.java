/*
 * Tests the two XML convertors on in-memory input. For FormConvertor, it checks how a customer
 * page form is split into per-page OFD forms. For DataConvertor, it checks how customer data is
 * flattened into DataInfo entries named by page and path, including output past one MiB that is
 * read back from a temporary file.
 */
package dorvador.ofd.custom.agent.nw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Test;

import dorvador.ofd.custom.agent.nw.pojo.Page;

public class ConvertorTest {

	private static InputStream xml(String xml) {
		return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void formConvertorWritesPageFormsAndDropsPagesWithoutFields() throws Exception {
		FormConvertor fc = new FormConvertor();
		// Page 1 holds only an unknown element and page 2's TextBox has no region, so this one
		// form checks dropping, default values and empty alignments together.
		fc.covert(xml("<ofd:PageForm xmlns:ofd=\"http://www.ofdspec.org\"><Page PageID=\"0\">"
				+ "<TextBox Name=\"A\" X=\"1\" Y=\"2\" Width=\"30\" Height=\"4\" FontSize=\"12\" MultiLine=\"true\" LineSpace=\"2\"/>"
				+ "<ImageBox Name=\"B\" X=\"5\" Width=\"6\" Height=\"7\"/><Other/></Page><Page PageID=\"1\"><Other/></Page>"
				+ "<Page PageID=\"2\"><TextBox Name=\"C\" TextAlign=\"\" VerticalAlign=\"\"/></Page></ofd:PageForm>"));
		List<Page> pages = fc.getPages();
		// Page 1 has no TextBox or ImageBox, so only pages 0 and 2 remain, and page 2 keeps its
		// own id.
		assertEquals(2, pages.size());
		assertEquals(2, pages.get(1).getId());
		String form = IOUtils.toString(pages.get(0).getInputStream(), StandardCharsets.UTF_8);
		// FontSize 12 pt becomes 4.23 mm (12 * 25.4 / 72).
		assertTrue(form.contains("<Field><TextBox Name=\"A\" Boundary=\"1.0 2.0 30.0 4.0\" FontSize=\"4.23\""));
		assertTrue(form.contains("<Wrap Length=\"0\" LineSpace=\"2\"/>"));
		// B has no Y, so Y stays 0.0 in the boundary.
		assertTrue(form.contains("<Field><ImageBox Name=\"B\" Boundary=\"5.0 0.0 6.0 7.0\"/></Field>"));
		form = IOUtils.toString(pages.get(1).getInputStream(), StandardCharsets.UTF_8);
		assertTrue(form.contains("<TextBox Name=\"C\" Boundary=\"0.0 0.0 0.0 0.0\" FontSize=\"0.0\""));
		// C is not multi-line, so it gets Cutoff where A, which is multi-line, gets Wrap.
		assertTrue(form.contains("<Cutoff Length=\"0\"/>"));
		fc.close();
		// close is expected to empty the page list.
		assertEquals(0, fc.getPages().size());
	}

	private static Map<String, String> dataInfos(InputStream in) throws Exception {
		Map<String, String> infos = new HashMap<String, String>();
		// Maps each DataInfo's Name to its text; with duplicate names the last one wins.
		for (Object o : new SAXReader().read(in).getRootElement().elements("DataInfo")) {
			infos.put(((Element) o).attributeValue("Name"), ((Element) o).getText());
		}
		in.close();
		return infos;
	}

	@Test
	public void dataConvertorNamesValuesByPageAndPath() throws Exception {
		DataConvertor dc = new DataConvertor();
		// The value "a\r\nb" checks line-break removal, the two B elements check duplicate names,
		// and " 1\n" checks whitespace handling.
		dc.covert(xml("<Data><Page pageID=\"0\"><A>a\r\nb</A><B>x</B><B>y</B></Page><Page pageID=\"1\"><A> 1\n</A></Page></Data>"));
		Map<String, String> infos = dataInfos(dc.getInputStream());
		assertEquals(3, infos.size());
		// Names are "pageID/element path"; the CR and LF inside the value are dropped, giving
		// "ab".
		assertEquals("ab", infos.get("0/Data/Page/A"));
		// Of the two B values under one name only the later, "y", is kept.
		assertEquals("y", infos.get("0/Data/Page/B"));
		// The leading space is kept while the trailing newline is dropped.
		assertEquals(" 1", infos.get("1/Data/Page/A"));
		dc.close();
	}

	private static List<String> spilled() {
		// Names in the system temp folder that start with "data-", which is where DataConvertor
		// spills large output.
		return Arrays.asList(FileUtils.getTempDirectory().list((dir, name) -> name.startsWith("data-")));
	}

	@Test
	public void dataConvertorPastOneMiBReadsBackWholeAndDeletesItsTempFile() throws Exception {
		List<String> before = spilled();
		// 110000 copies of 10 characters make 1,100,000 bytes, more than one MiB (1,048,576), so
		// the output must spill to disk.
		String big = String.join("", Collections.nCopies(110000, "0123456789"));
		DataConvertor dc = new DataConvertor();
		dc.covert(xml("<Data><Page pageID=\"3\"><A>" + big + "</A></Page></Data>"));
		InputStream in = dc.getInputStream();
		// Exactly one new spill file exists while the stream is open.
		assertEquals(before.size() + 1, spilled().size());
		assertEquals(big, dataInfos(in).get("3/Data/Page/A"));
		dc.close();
		// After close the temp folder holds the same spill files as before the test.
		assertEquals(before, spilled());
	}
}
