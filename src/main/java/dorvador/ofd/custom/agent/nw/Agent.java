package dorvador.ofd.custom.agent.nw;

import com.dorvador.ofd.custom.agent.ConvertAgent;
import com.dorvador.ofd.custom.agent.ConvertException;
import com.dorvador.ofd.custom.wrapper.Const;
import com.dorvador.ofd.custom.wrapper.PackException;
import com.dorvador.ofd.custom.wrapper.Packet;
import com.dorvador.ofd.custom.wrapper.model.Common;

import cpcns.office.parser.impl.ExposedOFDParser;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.DocumentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dorvador.ofd.custom.agent.nw.pojo.ImageModel;
import dorvador.ofd.custom.agent.nw.pojo.Page;

/**
 * 入口点,涉及图片转版式，版式与ofd合并
 */
public class Agent implements Closeable {
	private static Logger log = LoggerFactory.getLogger(Agent.class);
	static File cacheDir;
	private ConvertAgent convertAgent;
	
	public Agent(ConvertAgent convertAgent) {
		this.convertAgent = convertAgent;
	}

	/**
	 * add file to packet
	 * 
	 * @param packet
	 * @param file
	 * @param w
	 * @param dpi
	 * @throws PackException
	 * @throws IOException 
	 */
	private void append(Packet packet, File file, float w, int dpi) throws PackException, IOException {
		// A file without an extension, such as "scan", is rejected; "scan.png" gives the extension
		// "png".
		String name = file.getName();
		String ext = FilenameUtils.getExtension(name);
		if (ext == null || ext.trim().length() == 0) {
			throw new PackException("Not found extendsion from file : " + file.getAbsolutePath());
		}
		FileInputStream in = FileUtils.openInputStream(file);
		// The width wins over dpi, and dpi is used only when the width is not positive. If both
		// are zero or less, the image is added without size information.
		if (w > 0){
			packet.file(new Common(name, ext, w, in));
		}  else if (dpi > 0) {
			packet.file(new Common(name, ext, dpi, in));
		} else {
			packet.file(new Common(name, ext, in));
		}
	}

	/**
	 * 
	 * @param souce   图片
	 * @param out     结果
	 * @param pgWidth 图片宽度
	 * @param form    版式
	 * @throws DocumentException
	 * @throws IOException
	 * @throws PackException
	 * @throws ConvertException
	 */

	public void imageToTemplate(File souce, OutputStream out, float pgWidth, File form)
			throws DocumentException, IOException, PackException, ConvertException {
		// 版式转换OFDForm
		FormConvertor fc = new FormConvertor();
		try {
			fc.covert(new FileInputStream(form));
			List<Page> pages = fc.getPages();

			// 提取参数
			List<File> srcFiles = new ArrayList<File>();
			srcFiles.add(souce);

			imagesToTemplate(srcFiles, out, new float[] { pgWidth }, pages);
		} finally {
			// The form is closed only after conversion, or when it fails, because close() clears the
			// page list and closes each page's stored template. Closing earlier would leave nothing to
			// append.
			fc.close();
		}
	}

	/**
	 * 
	 * @param srcFiles 图片
	 * @param out      结果
	 * @param widths   图片宽度
	 * @param form     版式
	 * @throws DocumentException
	 * @throws IOException
	 * @throws PackException
	 * @throws ConvertException
	 */
	public void imageToTemplate(List<File> srcFiles, OutputStream out, float[] widths, File form)
			throws PackException, IOException, ConvertException, DocumentException {
		// 版式转换OFDForm
		FormConvertor fc = new FormConvertor();
		try {
			fc.covert(new FileInputStream(form));
			List<Page> pages = fc.getPages();

			imagesToTemplate(srcFiles, out, widths, pages);
		} finally {
			fc.close();
		}
	}

	/**
	 * 
	 * @param srcFiles 图片
	 * @param out      结果
	 * @param form     版式
	 * @throws DocumentException
	 * @throws IOException
	 * @throws PackException
	 * @throws ConvertException
	 */
	public void imageToTemplate(List<ImageModel> srcFiles, OutputStream out, File form)
			throws DocumentException, IOException, PackException, ConvertException {
		// 版式转换OFDForm
		FormConvertor fc = new FormConvertor();
		try {
			fc.covert(new FileInputStream(form));
			List<Page> pages = fc.getPages();

			imagesToTemplate(srcFiles, out, pages);
		} finally {
			fc.close();
		}
	}

	private void imagesToTemplate(List<ImageModel> srcFiles, OutputStream out, List<Page> pages)
			throws PackException, IOException, ConvertException {
		// A single packet holds all images and templates and is converted in one call.
		Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
		try {

			for (ImageModel image : srcFiles) {
				packet.file(new Common(image.getName(), image.getFormat(), image.getWidth(), image.getImage()));
			}

			for (Page page : pages) {
				packet.appendTemplate(page.getId(), page.getInputStream());
			}

			convertAgent.convert(packet, out);
		} finally {
			// The packet is closed even when conversion throws. Quiet closing keeps a close error
			// from hiding the conversion exception.
			IOUtils.closeQuietly(packet);
		}
	}

	private void imagesToTemplate(List<File> srcFiles, OutputStream out, float[] widths, List<Page> pages)
			throws PackException, IOException, ConvertException {
		Packet packet = new Packet(Const.PackType.COMMON, Const.Target.OFD);
		try {

			int i = 0;
			for (File f : srcFiles) {
				// widths is read by position, so it must have at least as many entries as
				// srcFiles. Otherwise an ArrayIndexOutOfBoundsException is thrown. dpi is always 0
				// here, so a width of 0 or less means no size.
				append(packet, f, widths[i], 0);
				i++;
			}

			// Each page's template is added under its page ID, read from the store FormConvertor
			// wrote into.
			for (Page page : pages) {
				packet.appendTemplate(page.getId(), page.getInputStream());
			}

			convertAgent.convert(packet, out);
		} finally {
			IOUtils.closeQuietly(packet);
		}
	}

	public void templateToOFD(String title, File template, File data, OutputStream out) throws ConvertException {
		// A missing template is only logged, and the method returns without writing to out or
		// throwing. A missing data file instead surfaces as a ConvertException.
		if (!template.exists()) {
			log.error(template.getAbsolutePath() + "not exists!");
			return;
		}
		// The template stream is closed here too when the data file cannot be opened.
		try (InputStream in = new FileInputStream(template)) {
			templateToOFD(title, in, new FileInputStream(data), out, null);
		} catch (Exception e) {
			throw new ConvertException(e);
		}
	}

	public void templateToOFD(String title, File template, File data, OutputStream out, InputStream meta)
			throws ConvertException {
		if (!template.exists()) {
			log.error(template.getAbsolutePath() + "not exists!");
			return;
		}
		try (InputStream in = new FileInputStream(template)) {
			templateToOFD(title, in, new FileInputStream(data), out, meta);
		} catch (Exception e) {
			throw new ConvertException(e);
		}
	}

	public void templateToOFDAndPDF(String title, File template, File data, OutputStream out, InputStream meta)
			throws ConvertException {
		if (!template.exists()) {
			log.error(template.getAbsolutePath() + "not exists!");
			return;
		}
		try (InputStream in = new FileInputStream(template)) {
			templateToOFDAndPDF(title, in, new FileInputStream(data), out, meta);
		} catch (Exception e) {
			throw new ConvertException(e);
		}
	}

	/**
	 * 
	 * @param title
	 *            标题
	 * @param template
	 *            模板版式
	 * @param data
	 *            数据 字符编码 UTF-8 .如果有特殊符号请去除
	 * @param out
	 *            输出ofd
	 * @throws ConvertException
	 */
	public void templateToOFD(String title, InputStream template, InputStream data, OutputStream out)
			throws ConvertException {
		// Delegates with no metadata.
		templateToOFD(title, template, data, out, null);
	}

	/**
	 * 
	 * @param title
	 *            标题
	 * @param template
	 *            模板版式
	 * @param data
	 *            数据 字符编码 UTF-8 .如果有特殊符号请去除
	 * @param out
	 *            输出ofd
	 * @param meta
	 *            元数据 字符编码 UTF-8 .如果有特殊符号请去除
	 * @throws ConvertException
	 */
	public void templateToOFD(String title, InputStream template, InputStream data, OutputStream out, InputStream meta)
			throws ConvertException {
		// Delegates with a null target.
		templateToOFD(title, template, data, out, meta, null);
	}

	/**
	 * 
	 * @param title
	 *            标题
	 * @param template
	 *            模板版式
	 * @param data
	 *            数据 字符编码 UTF-8 .如果有特殊符号请去除
	 * @param out
	 *            输出ofd
	 * @param meta
	 *            元数据 字符编码 UTF-8 .如果有特殊符号请去除
	 * @throws ConvertException
	 */
	public void templateToOFDAndPDF(String title, InputStream template, InputStream data, OutputStream out,
			InputStream meta) throws ConvertException {
		templateToOFD(title, template, data, out, meta, Const.Target.OAP);
	}

	/**
	 * 
	 * @param title
	 *            标题
	 * @param template
	 *            模板版式
	 * @param data
	 *            数据 字符编码 UTF-8 .如果有特殊符号请去除
	 * @param out
	 *            输出ofd
	 * @param meta
	 *            元数据 字符编码 UTF-8 .如果有特殊符号请去除
	 * @param target
	 *            输出类型
	 * @throws ConvertException
	 */
	public void templateToOFD(String title, InputStream template, InputStream data, OutputStream out, InputStream meta,
			Const.Target target) throws ConvertException {
		DataConvertor dc = new DataConvertor();
		try {
			dc.covert(data);
			// A null target is passed through as null; only the OFD-and-PDF entry points pass OAP.
			ExposedOFDParser parser = new ExposedOFDParser(target != null ? target.toString() : null, out);
			// The data stream must be read after covert() has filled it. Before that,
			// getInputStream() returns null.
			parser.templateToOFD(title, template, dc.getInputStream(), meta);
		} catch (Exception e) {
			throw new ConvertException(e);
		} finally {
			// The caller's template and data streams are closed here whether or not conversion
			// succeeds, so callers must not reuse them.
			IOUtils.closeQuietly(dc, template, data);
		}
	}

	public void clean() {
		FileUtils.deleteQuietly(cacheDir);
	}

	/**
	 * Closing the agent closes the wrapped ConvertAgent, so the agent must not be used afterwards.
	 */
	@Override
	public void close() throws IOException {
		convertAgent.close();
	}

	public static void main(String[] args) {

		System.setProperty("Plugin.Dir", "D:/build73/plugin");

		Agent agent = new Agent(null);
		try {
			// 测试数据模板合并为ofd
			File f = new File("D:/demo/test2/0-temp2.ofd");
			File d = new File("D:/demo/test2/data.xml");
			cacheDir = new File("D:/ofd/out2/test/cache");

			agent.templateToOFD("demo", f, d, new FileOutputStream("D:/demo/test2/add.ofd"), new FileInputStream("D:/demo/test2/customDatas.xml"));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
