package mercury.contents.common.util;

import java.util.regex.Pattern;

/**
 * 편집기가 매핑 항목 자리에 넣은 이미지(&lt;img ... mapping="NAME" ...&gt;)를 수신자별 치환 자리 ${NAME} 으로 바꾼다.
 * 그 밖의 내용은 그대로 둔다.
 */
public class MappingImgStripper {
	private static final Pattern	MAPPING_IMG	= Pattern.compile(
		"<img\\s[^>]*?\\bmapping\\s*=\\s*[\"']?([^\"'\\s>]+)[\"']?[^>]*>", Pattern.CASE_INSENSITIVE);

	public static String process(String source) {
		return MAPPING_IMG.matcher(source).replaceAll("\\${$1}");
	}
}
