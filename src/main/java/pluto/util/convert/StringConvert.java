package pluto.util.convert;

public class StringConvert {
	/** source 의 모든 from 을 to 로 바꾸어 out 에 붙인다. */
	public static void ConvertString(StringBuffer out, String source, String from, String to) {
		out.append(source.replace(from, to));
	}
}
