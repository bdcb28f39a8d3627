/*
 * Accumulates result counts for one POST_ID through the add methods. getElement then renders them
 * as Properties whose keys fill the summary query's ${} values, and toString gives the same counts
 * for logging.
 */
package jupiter.mass.log.updator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * 한 발송(POST_ID)의 결과 건수 요약. getElement 가 요약 쿼리의 ${} 값을 만든다.
 * AUTO 의 POST_ID 는 WORKDAY_SEQNO 이다.
 */
public class ScheduleTblBean {
	private String postId;
	private int pushCnt = 0;
	private int failCnt = 0;
	private int switchedCnt = 0;
	// 오류코드별 건수
	private Map<String, Integer> errorCnt = new LinkedHashMap<String, Integer>();

	public ScheduleTblBean(String postId) {
		this.postId = postId;
	}

	public void addPush() {
		pushCnt++;
	}

	public void addFailCnt() {
		failCnt++;
	}

	public void addSwitchedCnt() {
		switchedCnt++;
	}

	public void addErrorCnt(String errorCode) {
		// A null code is counted under "". The LinkedHashMap keeps codes in first-seen order,
		// which is the order they appear in ERROR_CNT.
		errorCnt.merge(errorCode == null ? "" : errorCode, 1, Integer::sum);
	}

	public String getName() {
		return postId;
	}

	/**
	 * POST_ID, PUSHED_CNT, FAIL_CNT, SWITCHED_CNT 와 ERROR_CNT (JSON [["코드",건수],...]).
	 * type 이 AUTO 이면 WORKDAY, SEQNO 도 넣는다.
	 */
	public Properties getElement(String type) {
		Properties prop = new Properties();
		prop.setProperty("POST_ID", postId);
		// The ID is split at the first underscore. For example, "X_7" gives WORKDAY "X" and SEQNO
		// "7". Without an underscore, or when type is not AUTO, only POST_ID is set.
		int pos = postId.indexOf("_");
		if ("AUTO".equals(type) && pos > -1) {
			prop.setProperty("WORKDAY", postId.substring(0, pos));
			prop.setProperty("SEQNO", postId.substring(pos + 1));
		}
		prop.setProperty("PUSHED_CNT", String.valueOf(pushCnt));
		prop.setProperty("FAIL_CNT", String.valueOf(failCnt));
		prop.setProperty("SWITCHED_CNT", String.valueOf(switchedCnt));
		StringBuilder json = new StringBuilder("[");
		for (Map.Entry<String, Integer> e : errorCnt.entrySet()) {
			// A length above 1 means an entry already follows the opening bracket, so a comma is
			// needed before the next one.
			if (json.length() > 1) json.append(',');
			json.append("[\"").append(e.getKey()).append("\",").append(e.getValue()).append(']');
		}
		// For example, counts {"E1":2, "":1} give [["E1",2],["",1]], and no errors give [].
		prop.setProperty("ERROR_CNT", json.append(']').toString());
		return prop;
	}

	public String toString() {
		return "POST_ID=" + postId + " PUSHED=" + pushCnt + " FAIL=" + failCnt + " SWITCHED=" + switchedCnt + " ERROR=" + errorCnt;
	}
}
