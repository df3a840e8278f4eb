import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import com.dorvador.ofd.custom.agent.ConvertAgent;

import dorvador.ofd.custom.agent.nw.Agent;

/**
 * The README's example, run from the project folder: scan.png and form.xml into an OFD template,
 * then the template filled with data.xml and meta.xml into an OFD, and into an OFD with a PDF.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		File dir = new File("target/example");
		dir.mkdirs();
		File template = new File(dir, "template.ofd");
		File ofd = new File(dir, "filled.ofd");
		File oap = new File(dir, "filled-pdf.ofd");
		File data = new File("example/data.xml");
		Agent agent = new Agent(new ConvertAgent());
		try (OutputStream out = new FileOutputStream(template)) {
			agent.imageToTemplate(new File("example/scan.png"), out, 210, new File("example/form.xml"));
		}
		try (OutputStream out = new FileOutputStream(ofd); InputStream meta = new FileInputStream("example/meta.xml")) {
			agent.templateToOFD("Receipt", template, data, out, meta);
		}
		try (OutputStream out = new FileOutputStream(oap); InputStream meta = new FileInputStream("example/meta.xml")) {
			agent.templateToOFDAndPDF("Receipt", template, data, out, meta);
		}
		agent.close();
		System.out.println(template + "\n" + ofd + "\n" + oap);
	}
}
