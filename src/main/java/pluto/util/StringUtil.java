package pluto.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class StringUtil {
	/** open+KEY+close 자리를 values 의 값으로 바꾼다. 값이 없는 자리는 빈 문자열이 된다. */
	public static String ConvertString(String template, Properties values, String open, String close) {
		return StringConvertUtil.ConvertString(template, values, open, close, true, false);
	}

	/** delim 으로 나눈다. 빈 조각도 남긴다. */
	public static String[] split(String source, String delim) {
		List<String> list = new ArrayList<String>();
		int pos = 0;
		int idx;
		while ((idx = source.indexOf(delim, pos)) >= 0) {
			list.add(source.substring(pos, idx));
			pos = idx + delim.length();
		}
		list.add(source.substring(pos));
		return list.toArray(new String[0]);
	}

	/** null 이면 빈 문자열, 아니면 앞뒤 공백을 뺀 문자열. */
	public static String trimNull(Object value) {
		return value == null ? "" : value.toString().trim();
	}
}
