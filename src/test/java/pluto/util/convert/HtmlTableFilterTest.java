/*
 * Checks that HtmlTableFilter reformats markup, putting each tag on its own line after CRLF,
 * indented by table nesting depth.
 */
package pluto.util.convert;

import static org.junit.Assert.*;

import org.junit.Test;

public class HtmlTableFilterTest {
	@Test
	public void indentsTableTagsAndKeepsCellsOnOneLine() {
		String src = "<TABLE border=1> <tr><td>x</td><Td><b>y</b></td></tr>\n<if a></TABLE> tail<br";
		// Spaces and newlines between tags are dropped, <if a> and </TABLE> sit at depth 0, text
		// directly after a tag stays on its line, and the unclosed <br tail is copied as is.
		assertEquals("\r\n<TABLE border=1>\r\n\t<tr>\r\n\t\t<td>x</td>\r\n\t\t<Td>\r\n\t\t\t<b>y\r\n\t\t\t</b>"
				+ "</td>\r\n\t</tr>\r\n<if a>\r\n</TABLE>tail<br", new HtmlTableFilter(src).parse());
	}

	@Test
	public void closingTagBeforeAnyOpeningTagIsFormatted() {
		// A closing tag with no open tag before it is still placed on its own line at depth 0.
		assertEquals("x\r\n</td>\r\n<b>y", new HtmlTableFilter("x</td><b>y").parse());
	}
}
