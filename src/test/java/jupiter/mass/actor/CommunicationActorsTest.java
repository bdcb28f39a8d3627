/*
 * Runs each channel's actor through the daemon's chain of content, spool and send tasks, one post
 * per test, against a live database. Each test then checks the channel queue table and the send
 * log files written under one temporary directory. The static block turns number encryption on
 * before any test runs, and SAVED lets tearDown put the earlier properties back. setUp records the
 * highest MMS content sequence so that clean deletes only the content rows the tests add. Every
 * post id starts with 20980202, so cleanup removes test rows by that prefix. The last two tests
 * call the actor's splitting and parsing directly.
 */
package jupiter.mass.actor;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jupiter.mass.SingleRcptSendTask;
import mercury.contents.auto.producer.BasicContentPD;
import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pluto.config.eMsSystem;
import pluto.schedule.Task;
import venus.spool.auto.task.AutoBaseSpoolTask;
import venus.spool.auto.task.AutoTestSpoolTask;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.task.SpoolControlTask;

/**
 * Each actor through the daemon's chain for one post: BasicContentPD, a spool task, SingleRcptSendTask. The
 * SMS/LMS/MMS lists hold encrypted numbers (member.info.encrypt.yn=Y, read when the actors load); Kakao does not
 * decrypt, so its list holds plain numbers.
 */
public class CommunicationActorsTest {
	/**
	 * Cloned before the static block below changes a property, so it holds the earlier values; the
	 * live object itself is modified later, which is why a copy is needed.
	 */
	static final Properties SAVED = (Properties) eMsSystem.getProperties().clone();
	static {
		// Set in a static initializer so it is already in place when the actor classes first load
		// during the tests.
		eMsSystem.getProperties().setProperty("member.info.encrypt.yn", "Y");
	}
	static Connection db;
	static File dir;
	/**
	 * Highest MMS content sequence before any test ran, or 0 on an empty table through IFNULL;
	 * clean deletes only rows above it.
	 */
	static String seq;

	@BeforeClass
	public static void setUp() throws Exception {
		db = DriverManager.getConnection(eMsSystem.getProperty("db.url"), "tms", "tms");
		dir = Files.createTempDirectory("send").toFile();
		// The spool, log and content directories all point at one temp directory, so sendLog can
		// find the send_* files and tearDown can remove everything.
		SpoolControlTask.SPOOL_WORKING_DIRECTORY = dir.getPath();
		AbstractSingleRcptCommunicationActor.LOG_DIR = dir.getPath();
		eMsSystem.getProperties().setProperty("content.store.directory", dir.getPath());
		seq = query("SELECT IFNULL(MAX(MMS_CONTENTS_SEQ), 0) FROM TMS_MMS_CONTENTS_SEQ");
	}

	@After
	public void clean() throws Exception {
		// Runs after each test; every test post id begins with 20980202, so these prefix deletes
		// touch only rows the tests created.
		sql("DELETE FROM TMS_SEND_LIST WHERE POST_ID LIKE '20980202%'");
		sql("DELETE FROM TMS_POST_ATTACH WHERE POST_ID LIKE '20980202%'");
		for (String t : new String[] { "SMS", "LMS", "MMS", "KAKAO" }) sql("DELETE FROM TMS_" + t + "_QUE WHERE POST_ID LIKE '20980202%'");
		// Content rows above the recorded sequence can only come from the MMS sends of these
		// tests.
		sql("DELETE FROM TMS_MMS_CONTENTS_INFO WHERE MMS_CONTENTS_SEQ > " + seq);
		sql("DELETE FROM TMS_MMS_CONTENTS_SEQ WHERE MMS_CONTENTS_SEQ > " + seq);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		eMsSystem.getProperties().putAll(SAVED);
		// Longest paths are deleted first, because a child path is always longer than its
		// parent's; this way a directory is already empty when its own delete runs.
		Files.walk(dir.toPath()).map(java.nio.file.Path::toFile).sorted((a, b) -> b.getPath().length() - a.getPath().length()).forEach(File::delete);
		db.close();
	}

	static void sql(String sql) throws Exception {
		try (Statement st = db.createStatement()) {
			st.executeUpdate(sql);
		}
	}

	/**
	 * Returns the first row, with its columns joined by "|", or null when the query returns no
	 * rows.
	 */
	static String query(String sql) throws Exception {
		List<String> rows = rows(sql);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** each row's columns joined by "|" */
	static List<String> rows(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				// The first column must not be null, because the StringBuilder constructor throws
				// on a null String; later null columns are appended as the text null.
				StringBuilder row = new StringBuilder(rs.getString(1));
				for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) row.append('|').append(rs.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/**
	 * Produces the form the lists hold: AES/ECB/PKCS5 keyed by the UTF-8 bytes of
	 * crypto.key.TELNO_ENCR, then Base64. The key must be 16, 24 or 32 bytes. ECB gives the same
	 * output for the same input, so the tests can compare log lines against fresh enc results.
	 */
	static String enc(String number) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(eMsSystem.getProperty("crypto.key.TELNO_ENCR").getBytes("UTF-8"), "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(number.getBytes("UTF-8")));
	}

	/** members m1_1..m3_1 named N1..N3 with the numbers 0101..0103 (encrypted when encrypt) and mapping G<n>|<n>00 */
	static void members(String post, boolean encrypt) throws Exception {
		for (int i = 1; i <= 3; i++) {
			// The mapping joins two values with "|"; for member 2 the LMS test expects ${map_1}
			// and ${map_2} to become G2 and 200.
			sql("INSERT INTO TMS_SEND_LIST (POST_ID, TMS_M_ID, TMS_M_NAME, TMS_M_TOKEN, MAPPING) VALUES ('" + post + "', 'm" + i + "_1', 'N" + i
					+ "', '" + (encrypt ? enc("010" + i) : "010" + i) + "', 'G" + i + "|" + i + "00')");
		}
	}

	/** one post as the daemon runs its task file: content, spool, send (each as TaskWorker runs it) */
	static void post(Task spoolTask, String... kv) throws Exception {
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2) p.setProperty(kv[i], kv[i + 1]);
		p.setProperty("WORKDAY", "20980202");
		// "20980202_" is nine characters, so SEQNO is the part after it: 20980202_5 gives 5, which
		// the Kakao test expects back as ETC2.
		p.setProperty("SEQNO", p.getProperty("POST_ID").substring(9));
		p.setProperty("LIST_TABLE", "TMS_SEND_LIST");
		p.setProperty("FROM_NUMBER", "0299");
		// Each task gets its own clone, so a property one task sets does not reach the next.
		// release_Resource runs in finally, so a failing task still frees its resources before the
		// exception ends the test.
		for (Task task : new Task[] { new BasicContentPD(), spoolTask, new SingleRcptSendTask() }) {
			task.setTaskProperty((Properties) p.clone());
			task.execute_initiate();
			try {
				task.execute();
			} finally {
				task.release_Resource();
			}
		}
	}

	/** the send log lines of a post: code|member|number|return code */
	static List<String> sendLog(String post) throws Exception {
		List<String> lines = new ArrayList<String>();
		// All tests share one directory, so lines are kept only when field 2 equals this post id.
		// The result holds fields 1, 3, 4 and 5 of each kept line.
		for (File f : dir.listFiles((d, n) -> n.startsWith("send_"))) {
			for (String line : Files.readAllLines(f.toPath())) {
				String[] s = line.split("\\|");
				if (s[2].equals(post)) lines.add(s[1] + "|" + s[3] + "|" + s[4] + "|" + s[5]);
			}
		}
		return lines;
	}

	/** the "54" lines of members m1_1..m3_1 with these numbers */
	static List<String> sent(String... numbers) {
		List<String> lines = new ArrayList<String>();
		// numbers[i - 1] is member i's number as it is expected in the log; 54 and 10 are the code
		// and return code the tests expect for a member that went out.
		for (int i = 1; i <= 3; i++) lines.add("54|m" + i + "_1|" + numbers[i - 1] + "|10");
		return lines;
	}

	@Test
	public void smsSendsEachMemberAndLogsAMalformedLineAs55() throws Exception {
		members("20980202_1", true);
		File target = new File(dir, "targets");
		List<String> lines = new ArrayList<String>();
		// Builds spool lines in the field order of SpoolAnalyzer, using the row's encrypted token
		// for both token fields and its ROW_ID. The mapping "G|1" holds the delimiter, yet it
		// stays whole as field 17 because reading stops at 18 pieces; so ${map_1} is expected to
		// become G.
		for (String row : rows("SELECT TMS_M_ID, TMS_M_NAME, TMS_M_TOKEN, ROW_ID FROM TMS_SEND_LIST WHERE POST_ID = '20980202_1' ORDER BY TMS_M_ID")) {
			String[] m = row.split("\\|");
			lines.add("AUTO|20980202_1|" + m[0] + "|" + m[2] + "||" + m[1] + "||||20980203|TMS_SEND_LIST|" + m[2] + "|" + m[3] + "|||Y|0|G|1");
		}
		// Placed at index 2, between m2_1 and m3_1. It has only five fields, and the test expects
		// it as the third log line, code 55 and return code 30, while the members around it are
		// still sent.
		lines.add(2, "AUTO|20980202_1|m9_1|0109|broken");
		Files.write(target.toPath(), lines);
		post(new AutoTestSpoolTask(), "POST_ID", "20980202_1", "CHANNEL_TYPE", "SMS", "TARGET_LIST_FILE", target.getPath(), "CONTENT", "${TMS_M_NAME}: ${map_1}");

		// TO_NUMBER is expected in decrypted form, while the log keeps the encrypted token, as
		// sent(enc(...)) below shows.
		assertEquals(Arrays.asList("m1_1|0101|N1: G|AUTO", "m2_1|0102|N2: G|AUTO", "m3_1|0103|N3: G|AUTO"),
				rows("SELECT MEMBER_ID, TO_NUMBER, CONTENT, SEND_TYPE FROM TMS_SMS_QUE WHERE POST_ID = '20980202_1' ORDER BY MEMBER_ID"));
		List<String> log = sendLog("20980202_1");
		// Index 2 relies on the log lines keeping the order of the target file.
		assertEquals("55|m9_1|0109|30", log.get(2));
		log.remove(2);
		assertEquals(sent(enc("0101"), enc("0102"), enc("0103")), log);
	}

	@Test
	public void lmsSendsThePersonalisedSubjectAndContent() throws Exception {
		members("20980202_2", true);
		post(new AutoBaseSpoolTask(), "POST_ID", "20980202_2", "CHANNEL_TYPE", "LMS", "SUBJECT", "To ${TMS_M_NAME}", "CONTENT", "${TMS_M_NAME} ${map_1} ${map_2}");

		assertEquals(Arrays.asList("m1_1|0101|To N1|N1 G1 100", "m2_1|0102|To N2|N2 G2 200", "m3_1|0103|To N3|N3 G3 300"),
				rows("SELECT MEMBER_ID, TO_NUMBER, SUBJECT, CONTENT FROM TMS_LMS_QUE WHERE POST_ID = '20980202_2' ORDER BY MEMBER_ID"));
		assertEquals(3, sendLog("20980202_2").stream().filter(l -> l.startsWith("54|")).count());
	}

	@Test
	public void smsAndLmsQueueNoRowForANumberThatCannotBeDecryptedAndLogIt55() throws Exception {
		for (String[] post : new String[][] { { "20980202_6", "SMS" }, { "20980202_7", "LMS" } }) {
			members(post[0], true);
			// Sets m2_1 to a plain number that does not decrypt. For both SMS and LMS the test
			// expects no queue row for it and a 55 log line with code 20, while m1_1 and m3_1
			// still go out.
			sql("UPDATE TMS_SEND_LIST SET TMS_M_TOKEN = '0102' WHERE POST_ID = '" + post[0] + "' AND TMS_M_ID = 'm2_1'");
			post(new AutoBaseSpoolTask(), "POST_ID", post[0], "CHANNEL_TYPE", post[1], "SUBJECT", "s", "CONTENT", "c");

			assertEquals(Arrays.asList("m1_1|0101", "m3_1|0103"),
					rows("SELECT MEMBER_ID, TO_NUMBER FROM TMS_" + post[1] + "_QUE WHERE POST_ID = '" + post[0] + "' ORDER BY MEMBER_ID"));
			assertTrue(sendLog(post[0]).contains("55|m2_1|0102|20"));
		}
	}

	@Test
	public void mmsSendsTheAttachmentsAndFailsEveryMemberOfAPostWithoutAttachments() throws Exception {
		members("20980202_3", true);
		// The MMS query joins the attachment names back through the queue row's MMS_CONTENTS_SEQ,
		// in ATTACH_FILE_SEQ order.
		sql("INSERT INTO TMS_POST_ATTACH VALUES ('20980202_3', 1, '/mms/a.jpg'), ('20980202_3', 2, '/mms/b.jpg')");
		post(new AutoBaseSpoolTask(), "POST_ID", "20980202_3", "CHANNEL_TYPE", "MMS", "CONTENT", "${TMS_M_NAME} pic");

		assertEquals(Arrays.asList("m1_1|0101|N1 pic|2|/mms/a.jpg,/mms/b.jpg", "m2_1|0102|N2 pic|2|/mms/a.jpg,/mms/b.jpg", "m3_1|0103|N3 pic|2|/mms/a.jpg,/mms/b.jpg"),
				rows("SELECT MEMBER_ID, TO_NUMBER, CONTENT, ATTACH_CNT, (SELECT GROUP_CONCAT(FILE_NAME ORDER BY ATTACH_FILE_SEQ) FROM TMS_MMS_CONTENTS_INFO I"
						+ " WHERE I.MMS_CONTENTS_SEQ = Q.MMS_CONTENTS_SEQ) FROM TMS_MMS_QUE Q WHERE POST_ID = '20980202_3' ORDER BY MEMBER_ID"));
		assertEquals(3, sendLog("20980202_3").stream().filter(l -> l.startsWith("54|")).count());

		members("20980202_4", true);
		// A post with no attachment rows and MMS_ATTACH_CNT 0: the test expects no queue row and a
		// 55 line with code 20 for each of the three members.
		post(new AutoBaseSpoolTask(), "POST_ID", "20980202_4", "CHANNEL_TYPE", "MMS", "MMS_ATTACH_CNT", "0", "CONTENT", "x");
		assertNull(query("SELECT POST_ID FROM TMS_MMS_QUE WHERE POST_ID = '20980202_4'"));
		assertEquals(3, sendLog("20980202_4").stream().filter(l -> l.startsWith("55|") && l.endsWith("|20")).count());
	}

	@Test
	public void kakaoSendsTheFallbackTextAsLmsWhenLongerThanTheSmsLimit() throws Exception {
		// Plain numbers, because the Kakao path does not decrypt.
		members("20980202_5", false);
		// 90 digits; with "N1 " in front, member 1's fallback text is 93 characters, and the test
		// expects RESEND_TYPE LMS.
		String digits = "0123456789".repeat(9);
		post(new AutoBaseSpoolTask(), "POST_ID", "20980202_5", "CHANNEL_TYPE", "KA", "SWITCH_YN", "Y", "TEMPLATE_CODE", "T1",
				"CONTENT", "Hi ${TMS_M_NAME}/**KAKAO_DELIM**/${TMS_M_NAME} " + digits);

		// ETC1 to ETC4 are expected to be the WORKDAY, the SEQNO 5, the member id up to its
		// underscore (m1 for m1_1) and 1.
		assertEquals(Arrays.asList("m1_1|0101|T1|Hi N1|LMS|0299|N1 " + digits + "|20980202|5|m1|1"),
				rows("SELECT MEMBER_ID, TO_NUMBER, TEMPLATE_CODE, KAKAO_CONTENT, RESEND_TYPE, RESEND_CALLBACK, RESEND_MESSAGE, ETC1, ETC2, ETC3, ETC4"
						+ " FROM TMS_KAKAO_QUE WHERE POST_ID = '20980202_5' ORDER BY MEMBER_ID LIMIT 1"));
		assertEquals(sent("0101", "0102", "0103"), sendLog("20980202_5"));
	}

	@Test
	public void splitTakesEveryNonEmptyLineAndClearsRcptTo() throws Exception {
		AbstractSingleRcptCommunicationActor actor = new SmsFixedDomainSingleRcptBufferedCommunicationActor();
		// The deque already holds "left", so the test shows that new lines are appended after it.
		// The empty line between b and c is skipped, and RCPT_TO is cleared.
		actor.PARSED_RCPT_INFO.addLast("left");
		actor.RCPT_TO = "a\nb\n\nc";
		assertSame(actor.PARSED_RCPT_INFO, actor.splitRcptInfo());
		assertNull(actor.RCPT_TO);
		List<Object> parsed = new ArrayList<Object>();
		while (actor.PARSED_RCPT_INFO.size() > 0) parsed.add(actor.PARSED_RCPT_INFO.removeFirst());
		assertEquals(Arrays.asList("left", "a", "b", "c"), parsed);
		// With RCPT_TO now null there is nothing to split, and the call returns null.
		assertNull(actor.splitRcptInfo());
	}

	@Test
	public void parseNamesTheMappingByTheHeaderOverTheDefaultsAndFillsTheContent() throws Exception {
		SpoolInfo info = new SpoolInfo();
		// With ^ as the spool delimiter and "," as the serial delimiter, the mapping "VIP,Hello^x"
		// gives GRADE=VIP and SUBJECT=Hello^x. The header's space before SUBJECT is expected to be
		// dropped.
		info.setSpoolDelimit("^");
		info.setSerialDelimit(",");
		info.setMappingHeader("GRADE, SUBJECT");
		info.getDefaultMapping().setProperty("SUBJECT", "default");
		info.getDefaultMapping().setProperty("TITLE", "t");
		ContentInfoManager.registContentInfo("T6P1", new ContentInfo(new Properties(), "${TMS_M_NAME}|${GRADE}|${SUBJECT}|${TITLE}|${none}"));
		AbstractSingleRcptCommunicationActor actor = new SmsFixedDomainSingleRcptBufferedCommunicationActor();
		actor.setName("T6P1_SMS_0");
		actor.SPOOL_INFO = info;

		assertTrue(actor.parseRcptInfo("AUTO^T6P1^p1_1^0101^^Kim^^^^^TMS_SEND_LIST^0101^7^^^Y^0^VIP,Hello^x"));
		// Expected: the mapping value Hello^x overrides SUBJECT's default, TITLE falls back to its
		// default t, and the unknown ${none} becomes empty.
		assertEquals("Kim|VIP|Hello^x|t|", actor.RCPT_ARRAY[4]);
		// RCPT_ARRAY keeps the split fields: index 12 holds the row id and index 4 the filled
		// content.
		assertEquals("7", actor.RCPT_ARRAY[12]);
		assertEquals("p1_1", actor._MEMBER_HASH_.getAsString("TMS_M_ID"));

		// Too few fields: the call returns false and logs 55 with 30.
		assertFalse(actor.parseRcptInfo("AUTO^T6P1^p2_1^0102^^Lee"));
		// Post T6P9 has no registered content; the test expects false and the same 55/30 log line.
		assertFalse(actor.parseRcptInfo("AUTO^T6P9^p3_1^0103^^Park^^^^^TMS_SEND_LIST^0103^8^^^Y^0^"));
		List<String> log = sendLog("T6P1");
		log.addAll(sendLog("T6P9"));
		assertEquals(Arrays.asList("55|p2_1|0102|30", "55|p3_1|0103|30"), log);
	}
}
