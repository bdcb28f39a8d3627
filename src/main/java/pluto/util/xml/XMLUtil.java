package pluto.util.xml;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XMLUtil {
	/**
	 * e 의 첫 자식 요소 childTag 의 속성 attr 값. 그런 자식이 없으면 null.
	 */
	public static String getSubElementAttribute(Element e, String childTag, String attr) {
		NodeList list = e.getElementsByTagName(childTag);
		if (list.getLength() == 0) return null;
		return ((Element) list.item(0)).getAttribute(attr);
	}
}
