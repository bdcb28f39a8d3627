package mercury.contents.common.basic;

import java.util.Properties;

/**
 * 만들어진 포스트의 컨텐츠와 그 스케쥴 정보.
 */
public class ContentInfo {
	private final Properties	SCHEDULE_INFO;
	private final String		CONTENT;

	public ContentInfo(Properties scheduleInfo, String content) {
		this.SCHEDULE_INFO = scheduleInfo;
		this.CONTENT = content;
	}

	public Properties getScheduleInfo() {
		return SCHEDULE_INFO;
	}

	/** 변환된 컨텐츠 (수신자별 ${...} 자리는 그대로). */
	public String getContent() {
		return CONTENT;
	}
}
