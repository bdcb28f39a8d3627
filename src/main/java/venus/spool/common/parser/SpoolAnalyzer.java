package venus.spool.common.parser;

import pluto.config.eMsSystem;

/**
 * 수신자 한 명의 스풀 한 줄을 만든다. 스풀 작업이 값을 넣고 composeSingleRcptSend 로 한 줄을 얻는다.
 * <p>
 * 한 줄은 아래 필드를 spool.delimit (기본 "|") 로 이은 것이다. null 은 빈 값으로 쓴다.
 * <pre>
 *  0 send type (AUTO, CAMP, AUTORESEND)
 *  1 post id
 *  2 member id (TMS_M_ID)
 *  3 token id (TMS_M_TOKEN: 수신 번호, push 는 token^^deviceId[^^custId])
 *  4 content: 비워 둔다 (발송기가 post 의 content 로 채운다)
 *  5 member name (TMS_M_NAME)
 *  6 from number: 비워 둔다
 *  7 secure flag (SECURE_FLAG)
 *  8 additional value (ADDITIONAL_INFO)
 *  9 limit date (QUE_CLOSE_DATE)
 * 10 list table
 * 11 token id 를 한 번 더 (member.info.encrypt.yn=Y 이면 목록에 암호화된 번호가 들어 있다)
 * 12 row id
 * 13 OS
 * 14 NOTI_FLAG
 * 15 next spool generate (Y/N)
 * 16 step (0 첫 발송, 1 재발송)
 * 17 mapping: 줄의 나머지 전부. 회원의 매핑 값들을 SERIAL_DELIM 으로 이은 것 (CAMP 는 목록 행 전체
 *    TOTAL_SPOOL_LINE) 이라 구분자를 품을 수 있으므로, 읽을 때는 18 조각까지만 나눈다.
 * </pre>
 * 매핑 값의 이름은 SpoolInfo 의 mapping header 가 준다: header 를 SERIAL_DELIM 으로 나눈 i 번째 이름이
 * i 번째 값의 이름이다 (default hash mapping = 이름 -&gt; 위치). AutoTestSpoolTask 의 TARGET_LIST_FILE 은
 * 이 형식의 줄을 그대로 담는다.
 */
public class SpoolAnalyzer {
	private final String DELIMIT = eMsSystem.getProperty("spool.delimit", "|");

	private String sendType = null;
	private String postID = null;
	private String memberID = null;
	private String tokenID = null;
	private String memberName = null;
	private String secureFlag = null;
	private String additionalValue = null;
	private String mapping = null;
	private String limitDate = null;
	private String nextSpoolGenerate = null;
	private String listTable = null;
	private String rowid = null;
	private String os = null;
	private String notiflag = null;
	private int step = 0;

	/** 작업마다 따로 쓰도록 새 분석기를 준다. */
	public static SpoolAnalyzer getSpoolAnalyzer() {
		return new SpoolAnalyzer();
	}

	public void setSendType(String sendType) { this.sendType = sendType; }
	public void setPostID(String postID) { this.postID = postID; }
	public void setMemberID(String memberID) { this.memberID = memberID; }
	public void setTokenID(String tokenID) { this.tokenID = tokenID; }
	public void setMemberName(String memberName) { this.memberName = memberName; }
	public void setSecureFlag(String secureFlag) { this.secureFlag = secureFlag; }
	public void setAdditionalValue(String additionalValue) { this.additionalValue = additionalValue; }
	public void setMapping(String mapping) { this.mapping = mapping; }
	public void setLimitDate(String limitDate) { this.limitDate = limitDate; }
	public void setNextSpoolGenerate(String nextSpoolGenerate) { this.nextSpoolGenerate = nextSpoolGenerate; }
	public void setListTable(String listTable) { this.listTable = listTable; }
	public void setRowid(String rowid) { this.rowid = rowid; }
	public void setOs(String os) { this.os = os; }
	public void setNotiflag(String notiflag) { this.notiflag = notiflag; }
	public void setStep(int step) { this.step = step; }

	/** 지금 값들로 스풀 한 줄을 만든다 (필드 순서는 클래스 설명). */
	public String composeSingleRcptSend() {
		String[] fields = { sendType, postID, memberID, tokenID, "", memberName, "", secureFlag, additionalValue,
				limitDate, listTable, tokenID, rowid, os, notiflag, nextSpoolGenerate, String.valueOf(step), mapping };
		StringBuilder line = new StringBuilder(256);
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) line.append(DELIMIT);
			if (fields[i] != null) line.append(fields[i]);
		}
		return line.toString();
	}
}
