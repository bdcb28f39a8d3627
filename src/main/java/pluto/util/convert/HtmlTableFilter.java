/*
 * Reformats HTML-like markup so table, row, cell and body tags start on their own indented lines.
 * parse() scans a lowercased copy for each "<...>" span, appends the trimmed text before it from
 * the original, then picks a line break and tab depth from the tag's prefix. Opening tags raise
 * the depth after being placed, closing tags lower it first, the listed template tags get a bare
 * line break, and any other tag is indented at the current depth. The open_tag and close_tag
 * fields carry the last matched prefixes between tags so a cell's closing tag can stay on its
 * cell's line.
 */
package pluto.util.convert;

/**
 * 
 * table, tr, td, td
 * の位置調整および上下の感覚の圧縮
 * 
 * 
 */
public class HtmlTableFilter {

	/**
	 * インデックスを一つプラスする
	 */
	public static final String[] INDEX_PLUS = { "<table", "<tr", "<td", "<body" };

	/**
	 * インデックスを一つマイナスする
	 */
	public static final String[] INDEX_MINUS = { "</table", "</tr", "</td", "</body" };

	/**
	 * インデントを行わない
	 */
	public static final String[] INDEX_NO_INDENT = { "<if", "<list", "</if", "</list", "<comment", "<compress",
			"</compress" };

	/**
	 * 開始文字
	 */
	public static final String Start = "<";

	/**
	 * start length
	 */
	public static final int len_Start = Start.length();

	/**
	 * 終了文字
	 */
	public static final String End = ">";

	/**
	 * end length
	 */
	public static final int len_End = End.length();

	/**
	 * コンストラクタ 変換元
	 * 
	 * @param src
	 */
	public HtmlTableFilter(String src) {

		original = src;
		// Tags are found and classified in the lowercased copy, so matching ignores case, while
		// all written text comes from the original.
		convert = src.toLowerCase();
	}

	/**
	 * インデント
	 */
	private int indent_idx = 0;

	/**
	 * オリジナル
	 */
	private String original = null;

	/**
	 * 変換したもの
	 */
	private String convert = null;

	/**
	 * 開始
	 */
	private String open_tag = null;

	/**
	 * 終了
	 */
	private String close_tag = null;

	/**
	 * 平準化する
	 * 
	 * @return how
	 */
	public String parse() {

		StringBuffer tmpBuffer = new StringBuffer();

		int idx1 = 0, idx2 = 0;
		// Depth restarts at zero so parse() can run again on the same instance.
		indent_idx = 0;

		while (true) {

			// start
			idx1 = convert.indexOf(Start, idx2);

			if (idx1 < 0)
				break;

			// Text between the previous tag and this one is trimmed, dropping the whitespace the
			// filter replaces with its own breaks.
			tmpBuffer.append(original.substring(idx2, idx1).trim());

			idx2 = convert.indexOf(End, idx1 + len_Start);
			// An unclosed "<" ends the scan; idx1 still points at it, so everything from there is
			// appended unchanged below.
			if (idx2 < 0)
				break;

			idx2 = idx2 + len_End;
			String tag = convert.substring(idx1, idx2);

			// E.g. "<table><tr><td>a</td></tr></table>" becomes the lines "<table>", "\t<tr>",
			// "\t\t<td>a</td>", "\t</tr>", "</table>", each preceded by CRLF.
			if (isPlus(tag)) {
				tmpBuffer.append("\r\n");
				for (int i = 0; i < indent_idx; i++) {
					tmpBuffer.append("\t");
				} // append new line
				indent_idx++;
			} else if (isMinus(tag)) {
				indent_idx--;

				// A cell's closing tag stays on its line when no other table, row, cell or body
				// tag came since "<td"; open_tag is then set to "none" so the next closing tag
				// gets its own line.
				if ("<td".equals(open_tag) && close_tag.equals("</td")) {
					;
				} else {
					tmpBuffer.append("\r\n");
					for (int i = 0; i < indent_idx; i++) {
						tmpBuffer.append("\t");
					} // append new line
				}

				open_tag = "none";
			} else if (isNoIndent(tag)) {
				tmpBuffer.append("\r\n");
			} else {
				tmpBuffer.append("\r\n");
				for (int i = 0; i < indent_idx; i++) {
					tmpBuffer.append("\t");
				}
			}

			tmpBuffer.append(original.substring(idx1, idx2));

		}

		// With no further "<" the rest after the last tag is appended, and with no tag at all idx2
		// is still 0, so the whole input is returned; otherwise the unclosed tag and all after it
		// is.
		if (idx1 < 0)
			tmpBuffer.append(original.substring(idx2));
		else
			tmpBuffer.append(original.substring(idx1));

		return tmpBuffer.toString();
	}

	/**
	 * タグチェック
	 * 
	 * @param src
	 *            　文字列
	 * @return is or not.
	 */
	private boolean isPlus(String src) {

		if (src == null)
			return false;

		// Matching is by prefix, so tags with attributes count, and the matched prefix is kept in
		// open_tag for the cell check in parse().
		for (int i = 0; i < INDEX_PLUS.length; i++) {
			if (src.startsWith(INDEX_PLUS[i])) {
				open_tag = INDEX_PLUS[i];
				return true;
			} // end if
		}
		return false;
	}

	/**
	 * 値カゼツ
	 * 
	 * @param src
	 *            　文字列
	 * @return is or not
	 */
	private boolean isMinus(String src) {

		if (src == null)
			return false;

		for (int i = 0; i < INDEX_MINUS.length; i++) {
			if (src.startsWith(INDEX_MINUS[i])) {
				close_tag = INDEX_MINUS[i];
				return true;
			} // end if
		}
		return false;
	}

	/**
	 * インデントしないチェック
	 * 
	 * @param src
	 *            文字列
	 * @return is or not
	 */
	private boolean isNoIndent(String src) {

		if (src == null)
			return false;

		for (int i = 0; i < INDEX_NO_INDENT.length; i++) {
			// parse() checks this list only after the plus and minus lists, so these prefixes get
			// a line break with no tabs.
			if (src.startsWith(INDEX_NO_INDENT[i])) {
				return true;
			} // end if
		}
		return false;
	}

}
