/*
 * Contract for a page element read from and written to dom4j XML.
 */
package dorvador.ofd.custom.agent.nw.pojo;

import org.dom4j.Element;

public interface Box {

	public String type();
	
	public void prase(Element node);
	
	public void createNode(Element e);

	public Page getPage();

	public void setPage(Page page);

}
