/*
 * Tests LinkParser, which splits HTML into an ordered list of plain strings and LinkContent
 * objects. Only anchors with an href become LinkContent, numbered 1, 2, 3 in order of appearance.
 * Joining all elements rebuilds the input exactly. The parser's iterator can remove elements from
 * it, and clear() resets it before another parse.
 */
package mercury.contents.common.parser;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mercury.contents.common.util.LinkContent;

import org.junit.Test;

public class LinkParserTest {
	/**
	 * Covers a quoted URL with raw &, nested markup inside the link, upper-case tags with single
	 * quotes, an anchor without href and an unquoted href with a trailing attribute.
	 */
	static final String HTML = "<p>top</p><a class=\"x\" href=\"http://a.com/?q=1&r=2\">A <b>bold</b></a> mid "
		+ "<A HREF='mailto:m@b.com'>M</A><a name=\"anchor\">no href</a><a href=http://c.com target=_blank>C</a>end";

	/**
	 * Copies the parser's elements in iteration order, so the indexes below match the element
	 * order.
	 */
	static List<Object> elements(LinkParser parser) {
		List<Object> list = new ArrayList<Object>();
		for (Iterator it = parser.iterator(); it.hasNext();) list.add(it.next());
		return list;
	}

	@Test
	public void splitsHtmlIntoTextAndNumberedLinksThatRebuildTheSource() {
		LinkParser parser = new LinkParser();
		parser.parse(HTML);
		List<Object> list = elements(parser);
		StringBuilder rebuilt = new StringBuilder();
		// Appending each element's toString must give the exact source; any lost character between
		// elements would break the equality.
		for (Object o : list) rebuilt.append(o);
		assertEquals(HTML, rebuilt.toString());

		assertEquals("<p>top</p>", list.get(0));
		LinkContent a = (LinkContent) list.get(1);
		assertEquals("1|http://a.com/?q=1&r=2|A <b>bold</b>", a.getID() + "|" + a.getUrl() + "|" + a.getContent());
		// getLinkConvert swaps only the URL, keeping the other attributes, the quote style and the
		// inner content.
		assertEquals("<a class=\"x\" href=\"T\">A <b>bold</b></a>", a.getLinkConvert("T"));
		LinkContent m = (LinkContent) list.get(3);
		assertEquals("2|mailto:m@b.com", m.getID() + "|" + m.getUrl());
		// An anchor without href stays plain text and takes no ID, so the next link is numbered 3,
		// not 4.
		assertEquals("<a name=\"anchor\">no href</a>", list.get(4));
		LinkContent c = (LinkContent) list.get(5);
		// An unquoted href stays unquoted after conversion, and target=_blank is kept.
		assertEquals("3|http://c.com|<a href=T target=_blank>C</a>", c.getID() + "|" + c.getUrl() + "|" + c.getLinkConvert("T"));
		assertEquals("end", list.get(6));
		// Seven elements: four text pieces (including " mid " at index 2) and three links.
		assertEquals(7, parser.size());
	}

	@Test
	public void iteratorRemoveLeavesOnlyTheKeptLinks() {
		LinkParser parser = new LinkParser();
		parser.parse(HTML);
		for (Iterator it = parser.iterator(); it.hasNext();) {
			Object o = it.next();
			// Drops every text piece and the mailto link, so only links 1 and 3 remain, and they
			// keep their IDs.
			if (!(o instanceof LinkContent) || !((LinkContent) o).getUrl().startsWith("http")) it.remove();
		}
		List<Object> list = elements(parser);
		assertEquals(2, list.size());
		assertEquals("1", ((LinkContent) list.get(0)).getID());
		assertEquals("3", ((LinkContent) list.get(1)).getID());

		parser.clear();
		parser.parse("no links");
		// After clear() and a parse with no anchor, the single text element prints in list form.
		assertEquals("[no links]", parser.toString());
	}
}
