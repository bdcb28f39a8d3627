/*
 * Splits html into an ordered list: each String holds text outside links, and each LinkContent
 * holds one anchor. Because a LinkContent's head and tail are the match text around the URL,
 * concatenating every element's toString rebuilds the input exactly.
 */
package mercury.contents.common.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mercury.contents.common.util.LinkContent;

import pluto.util.PlutoLinkedList;

/**
 * html 을 링크 밖의 문자열 조각과 LinkContent 로 나누어 차례로 담는다.
 * 링크의 ID 는 나타난 순서(1 부터)이다.
 */
public class LinkParser extends PlutoLinkedList {
	private static final Pattern	LINK	= Pattern.compile(
		"<a\\s[^>]*?\\bhref\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))[^>]*>(.*?)</a\\s*>",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public void parse(String html) {
		Matcher m = LINK.matcher(html);
		int pos = 0;
		int id = 0;
		while (m.find()) {
			// Picks the group that captured the URL: double-quoted, single-quoted, or unquoted.
			int g = m.group(1) != null ? 1 : m.group(2) != null ? 2 : 3;
			if (m.start() > pos) add(html.substring(pos, m.start()));
			add(new LinkContent(String.valueOf(++id), m.group(g), m.group(4),
				html.substring(m.start(), m.start(g)), html.substring(m.end(g), m.end())));
			pos = m.end();
		}
		// Adds any text after the last link; an html string without links yields one String
		// element.
		if (pos < html.length()) add(html.substring(pos));
	}
}
