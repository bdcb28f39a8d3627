/*
 * Runs the SMS and Kakao result updators over agent result rows inserted for test posts. It then
 * checks what the updators write: send-list states and error codes, schedule counts, error
 * summaries, and which result rows stay at UPDATE_YN N. Each test calls clean first and tearDown
 * calls it again; both remove rows whose post id starts with T8, JU or 20990102. chunk gives the
 * updator an ID range covering only those rows, and run drives the Task lifecycle in order. The
 * last test skips result rows and calls schdSummary directly on a hand-filled ScheduleTblBean.
 */
package jupiter.mass.log.updator;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import pluto.config.eMsSystem;
import pluto.schedule.Task;

/** SmsUpdator, KakaoUpdator and KakaoMsgUpdator over result rows of the posts 20990102_1 and T8C1. */
public class ResultUpdatorTest {
	/**
	 * An AUTO post id is WORKDAY_SEQNO; this one matches the TMS_AUTO_SCHEDULE row with WORKDAY
	 * 20990102 and SEQNO 1 that the tests insert.
	 */
	static final String AUTO = "20990102_1";

	public static String sql(String sql) throws Exception {
		// Opens a fresh connection for each call, using the configured URL and credentials.
		try (Connection con = DriverManager.getConnection(eMsSystem.getProperty("db.url"), eMsSystem.getProperty("db.id"), eMsSystem.getProperty("db.pass"));
				Statement st = con.createStatement()) {
			// Anything not starting with SELECT runs as an update and returns its row count as
			// text.
			if (!sql.startsWith("SELECT")) return String.valueOf(st.executeUpdate(sql));
			StringBuilder out = new StringBuilder();
			ResultSet rs = st.executeQuery(sql);
			while (rs.next()) {
				if (out.length() > 0) out.append('|');
				// Rows are joined by "|" and columns by a space, so two counts read back as "3 2";
				// an empty result gives "".
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) out.append(i > 1 ? " " : "").append(rs.getString(i));
			}
			return out.toString();
		}
	}

	static void clean() throws Exception {
		for (String t : new String[] { "SMS_AGENT_RESULT", "KAKAO_AGENT_RESULT", "TMS_SEND_LIST", "TMS_CAMP_SCHEDULE", "TMS_SEND_ERROR_SUMMARY" })
			sql("DELETE FROM " + t + " WHERE POST_ID LIKE 'T8%' OR POST_ID LIKE '20990102%' OR POST_ID LIKE 'JU%'");
		sql("DELETE FROM TMS_AUTO_SCHEDULE WHERE WORKDAY = '20990102'");
	}

	static void lists(String postId, String... members) throws Exception {
		// Every member starts at SENDING, so the tests can see which rows an updator changed.
		for (String m : members) sql("INSERT INTO TMS_SEND_LIST (POST_ID, TMS_M_ID, SEND_STATE) VALUES ('" + postId + "', '" + m + "', 'SENDING')");
	}

	/** The task properties UpdatorCheckTask gives a chunk covering the test's rows of table. */
	static Properties chunk(String table) throws Exception {
		// MIN_ID is one below the smallest matching id and MAX_ID the largest: ids 41 to 47 give
		// "40 47", split on the space.
		String[] range = sql("SELECT MIN(ID) - 1, MAX(ID) FROM " + table + " WHERE POST_ID LIKE 'T8%' OR POST_ID LIKE '20990102%' OR POST_ID LIKE 'JU%'").split(" ");
		Properties p = new Properties();
		p.setProperty("SMS_LIST_TABLE", table);
		p.setProperty("MIN_ID", range[0]);
		p.setProperty("MAX_ID", range[1]);
		p.setProperty("THREAD_ID", "T8");
		p.setProperty("use.other.db", "false");
		return p;
	}

	static void run(Task task, Properties prop) throws Exception {
		// Lifecycle order: properties, execute_initiate, execute, release_Resource.
		task.setTaskProperty(prop);
		task.execute_initiate();
		task.execute();
		task.release_Resource();
	}

	@After
	public void tearDown() throws Exception {
		clean();
	}

	@Test
	public void smsUpdatorWritesResultsAndSummariesAndSkipsIdsWithoutUnderscore() throws Exception {
		clean();
		lists(AUTO, "u1_1", "u2_1", "u3_1");
		lists("T8C1", "c1", "c2");
		sql("INSERT INTO TMS_AUTO_SCHEDULE (WORKDAY, SEQNO, CHANNEL_TYPE) VALUES ('20990102', '1', 'SMS')");
		sql("INSERT INTO TMS_CAMP_SCHEDULE (POST_ID, MSG_TYPE) VALUES ('T8C1', 'SMS')");
		// Beside valid rows this inserts result rows for post T8BAD and for member u3, neither of
		// which has an underscore; u3_1 also gets a second E201 result under 20990102_1.
		sql("INSERT INTO SMS_AGENT_RESULT (POST_ID, MEMBER_ID, SEND_TYPE, LIST_TABLE, RESULT_CODE) VALUES "
				+ "('" + AUTO + "', 'u1_1', 'AUTO', 'TMS_SEND_LIST', '0000'), ('" + AUTO + "', 'u2_1', 'AUTO', 'TMS_SEND_LIST', 'E201'),"
				+ "('T8BAD', 'u3_1', 'AUTO', 'TMS_SEND_LIST', '0000'), ('" + AUTO + "', 'u3', 'AUTO', 'TMS_SEND_LIST', '0000'),"
				+ "('" + AUTO + "', 'u3_1', 'AUTO', 'TMS_SEND_LIST', 'E201'), ('T8C1', 'c1', 'CAMP', 'TMS_SEND_LIST', '0000'),"
				+ "('T8C1', 'c2', 'CAMP', 'TMS_SEND_LIST', 'E305')");

		run(new SmsUpdator(), chunk("SMS_AGENT_RESULT"));

		// u3_1 is expected as ERROR E201 from its 20990102_1 result, and u3 gets no list change.
		assertEquals("20990102_1 u1_1 SUCCESS 0000|20990102_1 u2_1 ERROR E201|20990102_1 u3_1 ERROR E201|T8C1 c1 SUCCESS 0000|T8C1 c2 ERROR E305",
				sql("SELECT POST_ID, TMS_M_ID, SEND_STATE, ERROR_CODE FROM TMS_SEND_LIST WHERE POST_ID IN ('" + AUTO + "', 'T8C1') ORDER BY POST_ID, TMS_M_ID"));
		// Expected: 3 pushed and 2 failed (two E201) for the AUTO schedule; 2 pushed and 1 failed
		// for T8C1.
		assertEquals("3 2", sql("SELECT PUSHED_CNT, FAIL_CNT FROM TMS_AUTO_SCHEDULE WHERE WORKDAY = '20990102'"));
		assertEquals("2 1", sql("SELECT PUSHED_CNT, FAIL_CNT FROM TMS_CAMP_SCHEDULE WHERE POST_ID = 'T8C1'"));
		// One summary row per post and code: E201 counted twice for the AUTO post, E305 once for
		// T8C1.
		assertEquals("20990102_1 E201 2|T8C1 E305 1", sql("SELECT * FROM TMS_SEND_ERROR_SUMMARY WHERE POST_ID IN ('" + AUTO + "', 'T8C1') ORDER BY 1"));
		// The two rows without an underscore are expected to remain UPDATE_YN N.
		assertEquals("T8BAD u3_1|20990102_1 u3", sql("SELECT POST_ID, MEMBER_ID FROM SMS_AGENT_RESULT WHERE UPDATE_YN = 'N' AND POST_ID IN ('T8BAD', '" + AUTO + "') ORDER BY ID"));
	}

	@Test
	public void smsUpdatorRunAgainUpdatesTheNewResults() throws Exception {
		clean();
		lists("JUC1", "ju1", "ju2");
		sql("INSERT INTO TMS_CAMP_SCHEDULE (POST_ID, MSG_TYPE) VALUES ('JUC1', 'SMS')");
		String row = "INSERT INTO SMS_AGENT_RESULT (POST_ID, MEMBER_ID, SEND_TYPE, LIST_TABLE, RESULT_CODE) VALUES ('JUC1', '%s', 'CAMP', 'TMS_SEND_LIST', '0000')";
		// One instance runs twice. The second chunk again starts at ju1's row, yet the expected
		// counts are 2 and 0, so ju1 is counted only once.
		SmsUpdator updator = new SmsUpdator();
		sql(String.format(row, "ju1"));
		run(updator, chunk("SMS_AGENT_RESULT"));
		sql(String.format(row, "ju2"));
		run(updator, chunk("SMS_AGENT_RESULT"));

		assertEquals("2 0", sql("SELECT PUSHED_CNT, FAIL_CNT FROM TMS_CAMP_SCHEDULE WHERE POST_ID = 'JUC1'"));
	}

	@Test
	public void kakaoUpdatorWritesAutoResultsAndLeavesSwitchedAndInvalidRows() throws Exception {
		clean();
		lists(AUTO, "u1_1", "u2_1", "u3_1");
		sql("INSERT INTO TMS_AUTO_SCHEDULE (WORKDAY, SEQNO, CHANNEL_TYPE) VALUES ('20990102', '1', 'KA')");
		// u3_1 is a switched result (SWITCH_YN Y), and the T8BAD row has a null ETC2.
		sql("INSERT INTO KAKAO_AGENT_RESULT (POST_ID, MEMBER_ID, ETC1, ETC2, ETC5, RESULT_CODE, SWITCH_YN) VALUES "
				+ "('" + AUTO + "', 'u1_1', '20990102', '1', 'TMS_SEND_LIST', '0000', 'N'), ('" + AUTO + "', 'u2_1', '20990102', '1', 'TMS_SEND_LIST', 'K101', 'N'),"
				+ "('T8BAD', 'u1_1', 'T8BAD', NULL, 'TMS_SEND_LIST', '0000', 'N'), ('" + AUTO + "', 'u3_1', '20990102', '1', 'TMS_SEND_LIST', 'K102', 'Y')");

		run(new KakaoUpdator(), chunk("KAKAO_AGENT_RESULT"));

		// KakaoUpdator is expected to leave the switched u3_1 at SENDING, and to count no switch
		// here.
		assertEquals("u1_1 SUCCESS|u2_1 ERROR|u3_1 SENDING", sql("SELECT TMS_M_ID, SEND_STATE FROM TMS_SEND_LIST WHERE POST_ID = '" + AUTO + "' ORDER BY 1"));
		assertEquals("2 1 0", sql("SELECT PUSHED_CNT, FAIL_CNT, SWITCHED_CNT FROM TMS_AUTO_SCHEDULE WHERE WORKDAY = '20990102'"));
		assertEquals("K101 1", sql("SELECT ERROR_CODE, ERROR_CNT FROM TMS_SEND_ERROR_SUMMARY WHERE POST_ID = '" + AUTO + "'"));
		// Both the T8BAD row and the switched row are expected to stay at UPDATE_YN N.
		assertEquals("T8BAD N|20990102_1 Y", sql("SELECT POST_ID, SWITCH_YN FROM KAKAO_AGENT_RESULT WHERE UPDATE_YN = 'N' AND POST_ID IN ('T8BAD', '" + AUTO + "') ORDER BY ID"));
	}

	@Test
	public void kakaoUpdatorRunAgainCountsEachResultOnce() throws Exception {
		clean();
		lists("20990102_JU1", "ju1_1");
		sql("INSERT INTO TMS_AUTO_SCHEDULE (WORKDAY, SEQNO, CHANNEL_TYPE) VALUES ('20990102', 'JU1', 'KA')");
		sql("INSERT INTO KAKAO_AGENT_RESULT (POST_ID, MEMBER_ID, ETC1, ETC2, ETC5, RESULT_CODE) VALUES ('20990102_JU1', 'ju1_1', '20990102', 'JU1', 'TMS_SEND_LIST', '0000')");
		KakaoUpdator updator = new KakaoUpdator();
		run(updator, chunk("KAKAO_AGENT_RESULT"));
		// The same chunk runs twice, and the expected counts are still 1 and 0.
		run(updator, chunk("KAKAO_AGENT_RESULT"));

		assertEquals("1 0", sql("SELECT PUSHED_CNT, FAIL_CNT FROM TMS_AUTO_SCHEDULE WHERE WORKDAY = '20990102'"));
	}

	@Test
	public void kakaoMsgUpdatorCountsSwitchedMessages() throws Exception {
		clean();
		lists(AUTO, "u1_1", "u2_1", "u3_1");
		sql("INSERT INTO TMS_AUTO_SCHEDULE (WORKDAY, SEQNO, CHANNEL_TYPE) VALUES ('20990102', '1', 'KA')");
		sql("INSERT INTO KAKAO_AGENT_RESULT (POST_ID, MEMBER_ID, ETC1, ETC2, ETC5, RESULT_CODE, SWITCH_YN) VALUES "
				+ "('" + AUTO + "', 'u1_1', '20990102', '1', 'TMS_SEND_LIST', '0000', 'N'), ('" + AUTO + "', 'u2_1', '20990102', '1', 'TMS_SEND_LIST', 'K102', 'Y'),"
				+ "('" + AUTO + "', 'u3_1', '20990102', '1', 'TMS_SEND_LIST', 'K102', 'Y')");

		// KakaoMsgUpdator is expected to handle only the switched rows: u2_1 and u3_1 become
		// SWITCHED with UPDATE_YN Y and SWITCHED_CNT 2, while u1_1 stays SENDING.
		run(new KakaoMsgUpdator(), chunk("KAKAO_AGENT_RESULT"));

		assertEquals("u1_1 SENDING|u2_1 SWITCHED|u3_1 SWITCHED", sql("SELECT TMS_M_ID, SEND_STATE FROM TMS_SEND_LIST WHERE POST_ID = '" + AUTO + "' ORDER BY 1"));
		assertEquals("0 0 2", sql("SELECT PUSHED_CNT, FAIL_CNT, SWITCHED_CNT FROM TMS_AUTO_SCHEDULE WHERE WORKDAY = '20990102'"));
		assertEquals("u1_1 N|u2_1 Y|u3_1 Y", sql("SELECT MEMBER_ID, UPDATE_YN FROM KAKAO_AGENT_RESULT WHERE POST_ID = '" + AUTO + "' ORDER BY ID"));
	}

	@Test
	public void summaryAddsToTheScheduleCountsAndToEachErrorCode() throws Throwable {
		clean();
		// Starting counts of 10 pushed and 1 failed, plus one E1 already in the summary, so the
		// test shows summaries are added on top.
		sql("INSERT INTO TMS_CAMP_SCHEDULE (POST_ID, MSG_TYPE, PUSHED_CNT, FAIL_CNT) VALUES ('T8C1', 'SMS', 10, 1)");
		sql("INSERT INTO TMS_SEND_ERROR_SUMMARY (POST_ID, ERROR_CODE, ERROR_CNT) VALUES ('T8C1', 'E1', 1)");
		SmsUpdator updator = new SmsUpdator();
		updator.setTaskProperty(chunk("SMS_AGENT_RESULT"));
		// Only the properties and execute_init run here; schdSummary is then given the map
		// directly.
		updator.execute_init();
		ScheduleTblBean bean = new ScheduleTblBean("T8C1");
		Hashtable<String, ScheduleTblBean> map = new Hashtable<String, ScheduleTblBean>();
		// Four pushes; three carry an error code (E1, E2, E1), and the null entry is a push
		// without a failure.
		for (String code : new String[] { "E1", "E2", "E1", null }) {
			bean.addPush();
			if (code != null) {
				bean.addFailCnt();
				bean.addErrorCnt(code);
			}
		}
		map.put("T8C1", bean);
		updator.schdSummary(map, "MASS");
		updator.releaseResource();

		// Existing values plus new ones: 10 + 4 = 14 pushed, 1 + 3 = 4 failed; E1 becomes 1 + 2 =
		// 3 and E2 appears with 1.
		assertEquals("14 4", sql("SELECT PUSHED_CNT, FAIL_CNT FROM TMS_CAMP_SCHEDULE WHERE POST_ID = 'T8C1'"));
		assertEquals("E1 3|E2 1", sql("SELECT ERROR_CODE, ERROR_CNT FROM TMS_SEND_ERROR_SUMMARY WHERE POST_ID = 'T8C1' ORDER BY 1"));
	}
}
