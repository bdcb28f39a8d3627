package mercury.contents.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 트래킹 URL 의 인자. 각 메소드는 "이름=값" 을 돌려주며, 값은 URL-safe Base64(패딩 없음, UTF-8)로 인코딩된다.
 * null 은 빈 값이 된다. 이름은 html 속성 안에서 문자 참조(&amp;lt 등)로 읽히지 않는 것으로 한다.
 */
public class TrackingInfoConvertor {
	public static String enc_LIST_TABLE(String value)	{	return enc("tbl", value);	}
	public static String enc_MAIL_ID(String value)		{	return enc("post", value);	}
	public static String enc_SERVER_ID(String value)	{	return enc("srv", value);	}
	public static String enc_CLOSE(String value)		{	return enc("close", value);	}
	/** "C" 클릭, "O" 오픈 */
	public static String enc_KIND(String value)			{	return enc("kind", value);	}
	public static String enc_CID(String value)			{	return enc("cid", value);	}

	private static String enc(String name, String value) {
		return name + "=" + Base64.getUrlEncoder().withoutPadding().encodeToString((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
	}
}
