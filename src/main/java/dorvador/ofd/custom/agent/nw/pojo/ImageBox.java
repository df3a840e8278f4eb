package dorvador.ofd.custom.agent.nw.pojo;

import org.dom4j.Element;

/**
 * Image field: a name and a region (X, Y, Width, Height, in millimetres) on its page.
 */
public class ImageBox implements Box {

	private static final String[] REGION = { "X", "Y", "Width", "Height" };

	private String name;

	private float[] region = new float[4];

	private Page page;

	public String type() {
		return "ImageBox";
	}

	/**
	 * Reads the Name, X, Y, Width and Height attributes. Any absent attribute leaves the current
	 * value untouched.
	 */
	public void prase(Element node) {
		String value = node.attributeValue("Name");
		if (value != null) {
			this.name = value;
		}
		for (int i = 0; i < REGION.length; i++) {
			value = node.attributeValue(REGION[i]);
			if (value != null) {
				region[i] = Float.valueOf(value);
			}
		}
	}

	/**
	 * Writes the name, and the region as an OFD boundary "x y w h".
	 */
	public void createNode(Element e) {
		if (name != null) {
			e.addAttribute("Name", name);
		}
		e.addAttribute("Boundary", region[0] + " " + region[1] + " " + region[2] + " " + region[3]);
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}
}
