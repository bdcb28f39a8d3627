package pluto.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

public class StringConvertUtil {
	/**
	 * template 의 open+KEY+close 자리를 values (Map, null 이면 빈 것) 의 KEY 값으로 바꾸어 out 에 붙인다.
	 * 값이 없는 자리는 removeNotFound 가 true 이면 빈 문자열로, false 이면 그대로 둔다.
	 * template 이 null 이면 아무것도 붙이지 않는다.
	 */
	public static void ConvertString(StringBuffer out, String template, Object values, String open, String close,
			boolean removeNotFound, boolean unused) {
		if (template == null) return;
		Map map = (Map) values;
		int pos = 0;
		while (true) {
			int start = template.indexOf(open, pos);
			int end = start < 0 ? -1 : template.indexOf(close, start + open.length());
			if (end < 0) break;
			out.append(template, pos, start);
			Object value = map == null ? null : map.get(template.substring(start + open.length(), end));
			if (value != null) {
				out.append(value);
			} else if (!removeNotFound) {
				out.append(template, start, end + close.length());
			}
			pos = end + close.length();
		}
		out.append(template.substring(pos));
	}

	public static String ConvertString(String template, java.util.Properties values, String open, String close,
			boolean removeNotFound, boolean unused) {
		StringBuffer out = new StringBuffer();
		ConvertString(out, template, values, open, close, removeNotFound, unused);
		return out.toString();
	}

	public static String exToString(Throwable thw) {
		StringWriter writer = new StringWriter();
		thw.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/** source 의 모든 open+mapping+close 를 value 로 바꾼다. source 나 mapping 이 null 이면 source, value 가 null 이면 null. */
	public static String ppsParseSQL(String source, String mapping, String value, String open, String close) {
		if (source == null || mapping == null) return source;
		if (value == null) return null;
		return source.replace(open + mapping + close, value);
	}
}
