package mercury.contents.common.util;

/**
 * html 의 링크(&lt;a href=...&gt;...&lt;/a&gt;) 하나.
 * HEAD 는 링크 태그에서 URL 앞, TAIL 은 URL 뒤의 원문이다.
 */
public class LinkContent {
	private final String	ID;
	private final String	URL;
	private final String	CONTENT;
	private final String	HEAD;
	private final String	TAIL;

	public LinkContent(String id, String url, String content, String head, String tail) {
		this.ID = id;
		this.URL = url;
		this.CONTENT = content;
		this.HEAD = head;
		this.TAIL = tail;
	}

	/** 포스트 안에서 링크의 순번(1 부터). */
	public String getID() {
		return ID;
	}

	public String getUrl() {
		return URL;
	}

	/** 링크 태그 사이의 내용. */
	public String getContent() {
		return CONTENT;
	}

	/** URL 자리를 trackingUrl 로 바꾼 링크. */
	public String getLinkConvert(String trackingUrl) {
		return HEAD + trackingUrl + TAIL;
	}

	public String toString() {
		return HEAD + URL + TAIL;
	}
}
