/*
 * Adds text settings on top of ImageBox: prase reads them from a node's attributes after the
 * superclass has read its own, and createNode writes them after the superclass, renaming some.
 * Font becomes FontName, TextAlign becomes HorizontalAlign, Color becomes a child element, and the
 * font size is converted from points to millimetres.
 */
package dorvador.ofd.custom.agent.nw.pojo;

import org.dom4j.Element;

public class TextBox extends ImageBox {

	// points to millimetres
	public static final float MM_PER_POINT = 0.35277778F;

	private String fontName;

	/**
	 * Held in points as parsed; createNode converts it to millimetres.
	 */
	private float fontSize;

	private String textAlign;

	private String color;

	private String verticalAlign;

	private boolean multiLine;

	private String lineBreak;

	private int textDirection;

	private int lineSpace;

	private String compositionType;

	private String verticalDirection;

	private String textType;

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public float getFontSize() {
		return fontSize;
	}

	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
	}

	public String getTextAlign() {
		return textAlign;
	}

	public void setTextAlign(String textAlign) {
		this.textAlign = textAlign;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getVerticalAlign() {
		return verticalAlign;
	}

	public void setVerticalAlign(String verticalAlign) {
		this.verticalAlign = verticalAlign;
	}

	public boolean isMultiLine() {
		return multiLine;
	}

	public void setMultiLine(boolean multiLine) {
		this.multiLine = multiLine;
	}

	public String getLineBreak() {
		return lineBreak;
	}

	public void setLineBreak(String lineBreak) {
		this.lineBreak = lineBreak;
	}

	public int getTextDirection() {
		return textDirection;
	}

	public void setTextDirection(int textDirection) {
		this.textDirection = textDirection;
	}

	public int getLineSpace() {
		return lineSpace;
	}

	public void setLineSpace(int lineSpace) {
		this.lineSpace = lineSpace;
	}

	public String getCompositionType() {
		return compositionType;
	}

	public void setCompositionType(String compositionType) {
		this.compositionType = compositionType;
	}

	public String getVerticalDirection() {
		return verticalDirection;
	}

	public void setVerticalDirection(String verticalDirection) {
		this.verticalDirection = verticalDirection;
	}

	public String getTextType() {
		return textType;
	}

	public void setTextType(String textType) {
		this.textType = textType;
	}

	public String type() {
		return "TextBox";
	}

	/**
	 * Absent attributes are skipped, so earlier values stay. A non-numeric FontSize, LineSpace or
	 * TextDirection makes valueOf throw NumberFormatException, and MultiLine is true only for
	 * "true" in any letter case.
	 */
	public void prase(Element node) {
		super.prase(node);
		String value = null;
		value = node.attributeValue("Font");
		if (value != null) {
			this.setFontName(value);
		}
		value = node.attributeValue("FontSize");
		if (value != null) {
			this.setFontSize(Float.valueOf(value));
		}
		value = node.attributeValue("Color");
		if (value != null) {
			this.setColor(value);
		}
		value = node.attributeValue("TextAlign");
		if (value != null) {
			this.setTextAlign(value);
		}
		value = node.attributeValue("LineBreak");
		if (value != null) {
			this.setLineBreak(value);
		}
		value = node.attributeValue("LineSpace");
		if (value != null) {
			this.setLineSpace(Integer.valueOf(value));
		}
		value = node.attributeValue("MultiLine");
		if (value != null) {
			this.setMultiLine(Boolean.valueOf(value));
		}
		value = node.attributeValue("TextDirection");
		if (value != null) {
			this.setTextDirection(Integer.valueOf(value));
		}
		value = node.attributeValue("VerticalDirection");
		if (value != null) {
			this.setVerticalDirection(value);
		}
		value = node.attributeValue("VerticalAlign");
		if (value != null) {
			this.setVerticalAlign(value);
		}
		value = node.attributeValue("TextType");
		if (value != null) {
			this.setTextType(value);
		}
	}

	public void createNode(Element e) {
		super.createNode(e);

		String value = null;
		value = this.getFontName();
		if (value != null) {
			e.addAttribute("FontName", value);
		}
		// The value is truncated, not rounded, to two decimals: 12 pt * 0.35277778 = 4.2333, times
		// 100 is 423.33, cut to 423, divided by 100 gives "4.23". It is written even when no size
		// was set, as "0.0".
		value = (int) (this.getFontSize() * MM_PER_POINT * 100) / 100F + "";
		e.addAttribute("FontSize", value);

		value = this.getColor();
		if (value != null) {
			// The color goes into a Value attribute on a Color child, not onto this element.
			e.addElement("Color").addAttribute("Value", value);
		}

		value = this.getTextAlign();
		if (value != null && value.length() > 0) {
			// TextAlign is written as HorizontalAlign with its first letter upper-cased, e.g.
			// "left" becomes "Left". An empty alignment is left out like an absent one.
			e.addAttribute("HorizontalAlign", capitalize(value));
		}
		value = this.getVerticalAlign();

		// Same first-letter upper-casing as HorizontalAlign, e.g. "bottom" becomes "Bottom".
		if (value != null && value.length() > 0) {
			e.addAttribute("VerticalAlign", capitalize(value));
		}

		// Single-line text gets a Layout with a Cutoff child and multi-line text a Wrap child;
		// both carry the same character lengths and a zero Length.
		if (!isMultiLine()) {
			e.addElement("Layout").addAttribute("ENCharLength", "1")
					.addAttribute("CNCharLength", "2").addElement("Cutoff")
					.addAttribute("Length", "0");
		} else {
			Element ce = e.addElement("Layout").addAttribute("ENCharLength", "1")
					.addAttribute("CNCharLength", "2").addElement("Wrap")
					.addAttribute("Length", "0");
			
			// ce is the Wrap element, because addElement returns the new child and addAttribute
			// returns the element it was called on. LineSpace is set on Wrap only when positive,
			// so the default 0 is left out.
			int i = this.getLineSpace();
			if (i > 0)
				ce.addAttribute("LineSpace", i + "");
		}

		value = this.getTextType();
		if (value != null) {
			e.addAttribute("TextType", value);
		}
		e.addAttribute("Padding", "0 0 0 0");

	}

	/**
	 * Upper-cases only the first character and keeps the rest, so "LEFT" stays "LEFT". An empty
	 * string throws StringIndexOutOfBoundsException, which is why callers check the length first.
	 */
	public static String capitalize(String name) {
		name = name.substring(0, 1).toUpperCase() + name.substring(1);
		return name;

	}

}
