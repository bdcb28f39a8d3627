/*
 * Runs each spool task end to end against a real database, then checks the spool files written
 * under the day directory and the rows and SpoolInfo left behind. The run helper mimics a worker:
 * optional properties, execute_initiate, execute, then release_Resource in finally. Member rows
 * come from rows, and clean deletes all rows with the test post ids after each test. clean also
 * restores SPOOL_LIMIT and drops spool.compress, because several tests change these statics. Spool
 * files share one temporary directory removed after the class. So each test uses its own post id
 * prefix and reads only files starting with it.
 */
package venus.spool.auto.task;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pluto.config.eMsSystem;
import pluto.util.Cal;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.SpoolControlTask;

public class SpoolTasksTest {
	/**
	 * One direct JDBC connection shared by every test for setup and queries.
	 */
	static Connection db;
	static File dir;

	@BeforeClass
	public static void setUp() throws Exception {
		db = DriverManager.getConnection(eMsSystem.getProperty("db.url"), "tms", "tms");
		dir = Files.createTempDirectory("spool").toFile();
		// Every task in this class writes under this temporary directory.
		SpoolControlTask.SPOOL_WORKING_DIRECTORY = dir.getPath();
	}

	@After
	public void clean() throws Exception {
		// Removes the rows of all posts used here, since each test inserts under its own post id.
		sql("DELETE FROM TMS_SEND_LIST WHERE POST_ID LIKE 'T4%' OR POST_ID LIKE '20980101%'");
		sql("DELETE FROM TMS_AUTO_SCHEDULE WHERE WORKDAY = '20980101'");
		sql("DELETE FROM TMS_CAMP_SCHEDULE WHERE POST_ID LIKE 'T4%'");
		SpoolControlTask.SPOOL_LIMIT = 100000;
		eMsSystem.getProperties().remove("spool.compress");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Sorting by path length, longest first, deletes files before the directories holding
		// them.
		Files.walk(dir.toPath()).map(java.nio.file.Path::toFile).sorted((a, b) -> b.getPath().length() - a.getPath().length()).forEach(File::delete);
	}

	static void sql(String sql) throws Exception {
		try (Statement st = db.createStatement()) {
			st.executeUpdate(sql);
		}
	}

	static String query(String sql) throws Exception {
		try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	/** members "id" or "id:MKT_FLAG", in the given SEND_STATE (null = not spooled yet) */
	static void rows(String post, String state, String... members) throws Exception {
		for (String m : members) {
			String[] p = m.split(":");
			sql("INSERT INTO TMS_SEND_LIST (POST_ID, TMS_M_ID, TMS_M_NAME, TMS_M_TOKEN, OS, NOTI_FLAG, SECURE_FLAG, ADDITIONAL_INFO, MKT_FLAG, MAPPING, SEND_STATE) VALUES ('"
					+ post + "', '" + p[0] + "', 'N" + p[0] + "', '010" + p[0] + "', 'A', 'Y', 'N', 'add', '" + (p.length > 1 ? p[1] : "Y") + "', 'N"
					+ p[0] + "|100', " + (state == null ? "NULL" : "'" + state + "'") + ")");
		}
	}

	/**
	 * Pairs the arguments as key, value; an odd trailing key would index past the end.
	 */
	static Properties props(String... kv) {
		Properties p = new Properties();
		for (int i = 0; i < kv.length; i += 2) p.setProperty(kv[i], kv[i + 1]);
		return p;
	}

	/** as TaskWorker runs a task */
	static void run(SpoolControlTask task, Properties p) throws Exception {
		// A null p reuses the properties from an earlier run of the same task.
		if (p != null) task.setTaskProperty(p);
		task.execute_initiate();
		try {
			task.execute();
		} finally {
			task.release_Resource();
		}
	}

	static File[] files(String prefix) {
		// Spool files sit in a subdirectory named for the current day from Cal.getDayDate.
		File[] f = new File(dir, Cal.getDayDate()).listFiles((d, n) -> n.startsWith(prefix));
		// Shorter names first, then by name, so x.spool precedes x.spool.0 and its split files.
		Arrays.sort(f, (a, b) -> a.getName().length() != b.getName().length() ? a.getName().length() - b.getName().length() : a.compareTo(b));
		return f; // in the order written: x.spool, x.spool.0, x.spool.1 (.zip)
	}

	static List<String> lines(String prefix) throws Exception {
		List<String> all = new ArrayList<String>();
		for (File f : files(prefix)) all.addAll(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
		return all;
	}

	static String[] fields(String line) {
		// The limit of 18 keeps the pipes inside the last field, the mapping, rather than
		// splitting it.
		return line.split("\\|", 18);
	}

	static Properties stored(String post) throws Exception {
		Properties p = new Properties();
		// Reads the spool info file written for the post as a Properties file.
		try (java.io.Reader in = Files.newBufferedReader(new File(SpoolInfoManager.getSpoolInfo(post).getSpoolInfoPath()).toPath())) {
			p.load(in);
		}
		return p;
	}

	@Test
	public void autoBaseWritesALinePerMemberAndTheSpoolConfIntoTheSchedule() throws Exception {
		rows("20980101_1", null, "a1_1", "a2_1", "a3_1");
		sql("INSERT INTO TMS_AUTO_SCHEDULE (WORKDAY, SEQNO, CHANNEL_TYPE) VALUES ('20980101', '1', 'SMS')");
		// The MAPPINGHEADER names the positions inside each member's mapping, so AMOUNT is index 1
		// in "Na1_1|100".
		run(new AutoBaseSpoolTask(), props("POST_ID", "20980101_1", "WORKDAY", "20980101", "SEQNO", "1", "CHANNEL_TYPE", "SMS",
				"LIST_TABLE", "TMS_SEND_LIST", "MAPPINGHEADER", "NAME|AMOUNT", "QUE_CLOSE_DATE", "20980102"));

		List<String> lines = lines("20980101_1_real_one_");
		assertEquals(3, lines.size());
		String rowId = query("SELECT ROW_ID FROM TMS_SEND_LIST WHERE TMS_M_ID = 'a1_1'");
		// The mapping is the 18th field, and the ROW_ID read back from the table appears as field
		// 13.
		assertArrayEquals(new String[] { "AUTO", "20980101_1", "a1_1", "010a1_1", "", "Na1_1", "", "N", "add", "20980102", "TMS_SEND_LIST",
				"010a1_1", rowId, "A", "Y", "Y", "0", "Na1_1|100" }, fields(lines.get(0)));

		SpoolInfo info = SpoolInfoManager.getSpoolInfo("20980101_1");
		// The task writes the spool info path back into the schedule row.
		assertEquals(info.getSpoolInfoPath(), query("SELECT SPOOL_CONF FROM TMS_AUTO_SCHEDULE WHERE WORKDAY = '20980101' AND SEQNO = '1'"));
		assertEquals(Integer.valueOf(1), info.getDefaultHashMapping().get("AMOUNT"));
		// With no split, SPOOL_FILES names exactly one file.
		assertEquals(files("20980101_1_real_one_")[0].getPath(), stored("20980101_1").getProperty("SPOOL_FILES"));
	}

	@Test
	public void campBaseSpoolsTheWholeRowAsMappingAndStoresTheSpoolConf() throws Exception {
		rows("T4C1", null, "c1_1", "c2_1", "c3_1");
		sql("INSERT INTO TMS_CAMP_SCHEDULE (POST_ID, MSG_TYPE) VALUES ('T4C1', 'SMS')");
		run(new CampBaseSpoolTask(), props("POST_ID", "T4C1", "MSG_TYPE", "SMS", "LIST_TABLE", "TMS_SEND_LIST"));

		List<String> lines = lines("T4C1_real_one_");
		assertEquals(3, lines.size());
		String[] f = fields(lines.get(2));
		assertEquals("CAMP|c3_1", f[0] + "|" + f[2]);
		// The last field starts with the ROW_ID and continues with the row's other columns,
		// bar-separated.
		assertEquals(f[12] + "|A|Y|010c3_1|c3_1|Nc3_1|N|add|Y|Nc3_1|100", f[17]);
		assertEquals(SpoolInfoManager.getSpoolInfo("T4C1").getSpoolInfoPath(), query("SELECT SPOOL_CONF FROM TMS_CAMP_SCHEDULE WHERE POST_ID = 'T4C1'"));
	}

	@Test
	public void campRetrySpoolsTheFailedMembersOnly() throws Exception {
		rows("T4R1", "ERROR", "r1_1", "r2_1", "r3_1");
		// The SENDING member must not be spooled; only the three ERROR members are.
		rows("T4R1", "SENDING", "r4_1");
		run(new CampRetrySpoolTask(), props("POST_ID", "T4R1", "MSG_TYPE", "SMS", "LIST_TABLE", "TMS_SEND_LIST"));

		List<String> lines = lines("T4R1_real_retry_");
		assertEquals(3, lines.size());
		assertFalse(String.join("\n", lines).contains("r4_1"));
		assertNotNull(SpoolInfoManager.getSpoolInfo("T4R1"));
	}

	@Test
	public void campRetryFiltersMktNMembersAndStillSpoolsTheOthers() throws Exception {
		// r2_1 has MKT_FLAG N, so with CAMP_YN and MKT_YN both Y it is filtered, marked FILTER and
		// counted in FILTER_CNT.
		rows("T4R2", "ERROR", "r1_1", "r2_1:N", "r3_1");
		sql("INSERT INTO TMS_CAMP_SCHEDULE (POST_ID, MSG_TYPE) VALUES ('T4R2', 'SMS')");
		run(new CampRetrySpoolTask(), props("POST_ID", "T4R2", "MSG_TYPE", "SMS", "LIST_TABLE", "TMS_SEND_LIST", "CAMP_YN", "Y", "MKT_YN", "Y"));

		assertEquals(2, lines("T4R2_real_retry_").size());
		assertEquals("FILTER", query("SELECT SEND_STATE FROM TMS_SEND_LIST WHERE POST_ID = 'T4R2' AND TMS_M_ID = 'r2_1'"));
		assertEquals("1", query("SELECT FILTER_CNT FROM TMS_CAMP_SCHEDULE WHERE POST_ID = 'T4R2'"));
		assertEquals(SpoolInfoManager.getSpoolInfo("T4R2").getSpoolInfoPath(), query("SELECT SPOOL_CONF FROM TMS_CAMP_SCHEDULE WHERE POST_ID = 'T4R2'"));
	}

	@Test
	public void campQueRetrySpoolsThePendingMembersAsStepOne() throws Exception {
		rows("T4Q1", "PENDDING", "q1_1", "q2_1", "q3_1");
		// Only PENDDING rows are taken; the ERROR member must not appear.
		rows("T4Q1", "ERROR", "q4_1");
		run(new CampQueRetrySpoolTask(), props("POST_ID", "T4Q1", "MSG_TYPE", "SMS", "LIST_TABLE", "TMS_SEND_LIST"));

		List<String> lines = lines("T4Q1_real_error_");
		assertEquals(3, lines.size());
		String[] f = fields(lines.get(0));
		// Fields 16 and 17 of a pending retry line are expected to be N and 1.
		assertEquals("q1_1|N|1", f[2] + "|" + f[15] + "|" + f[16]);
		assertNotNull(SpoolInfoManager.getSpoolInfo("T4Q1"));
	}

	@Test
	public void autoTestCopiesTheTargetFileAndKeepsTheInfoInMemoryOnly() throws Exception {
		File target = new File(dir, "targets.txt");
		List<String> given = Arrays.asList("AUTO|T4T1|t1_1|0101", "AUTO|T4T1|t2_1|0102", "AUTO|T4T1|t3_1|0103");
		Files.write(target.toPath(), given);
		// The target file is copied line for line instead of reading the database.
		run(new AutoTestSpoolTask(), props("POST_ID", "T4T1", "SEND_STATE", "TEST", "TARGET_LIST_FILE", target.getPath()));

		assertEquals(given, lines("T4T1_test_one_"));
		SpoolInfo info = SpoolInfoManager.getSpoolInfo("T4T1");
		assertEquals("TEST", info.getDefaultMapping().getProperty("SEND_STATE"));
		// The test info is kept in memory only; no info file is written.
		assertFalse(new File(info.getSpoolInfoPath()).exists());

		AutoTestSpoolTask copy = new AutoTestSpoolTask();
		copy.setTaskProperty(props("POST_ID", "T4T2", "TARGET_LIST_FILE", target.getPath()));
		// makeSpoolFile_TEST also works called alone, without execute_initiate or execute.
		copy.makeSpoolFile_TEST();
		assertEquals(given, lines("T4T2_test_one_"));
	}

	@Test
	public void personalResendSpoolsTheRequestedMembersAndMarksThemSending() throws Exception {
		SpoolInfo old = new SpoolInfo();
		old.setID("20980101_2");
		old.getDefaultMapping().setProperty("SUBJECT", "hi");
		// An info saved before the resend must keep its default mapping, checked through SUBJECT.
		SpoolInfoManager.putSpoolInfo(old, false);
		rows("20980101_2", "RESEND", "p1_1", "p2_1", "p3_1");
		rows("20980101_2", "ERROR", "p4_1");
		run(new PersonalResendSpoolTask(), props("POST_ID", "20980101_2", "WORKDAY", "20980101", "SEQNO", "2"));

		List<String> lines = lines("personal_resend_");
		assertEquals(3, lines.size());
		assertEquals("AUTORESEND", fields(lines.get(0))[0]);
		// The three RESEND members become SENDING and the ERROR member stays as it was.
		assertEquals("3", query("SELECT COUNT(*) FROM TMS_SEND_LIST WHERE POST_ID = '20980101_2' AND SEND_STATE = 'SENDING'"));
		assertEquals("hi", stored("20980101_2").getProperty("DEFAULT_MAPPING.SUBJECT"));
	}

	@Test
	public void personalResendsOfTwoPostsEachWriteTheirOwnSpool() throws Exception {
		for (String post : new String[] { "20980101_5", "20980101_6" }) {
			SpoolInfo old = new SpoolInfo();
			old.setID(post);
			SpoolInfoManager.putSpoolInfo(old, false);
			// substring(9) of "20980101_5" is "5", giving members a5_1, b5_1 and SEQNO 5.
			rows(post, "RESEND", "a" + post.substring(9) + "_1", "b" + post.substring(9) + "_1");
			run(new PersonalResendSpoolTask(), props("POST_ID", post, "WORKDAY", "20980101", "SEQNO", post.substring(9)));
		}
		for (String post : new String[] { "20980101_5", "20980101_6" }) {
			// File names carry the post id, so the two resends do not write into each other's
			// spool.
			List<String> lines = lines("personal_resend_" + post + "_");
			assertEquals(2, lines.size());
			assertEquals(post, fields(lines.get(1))[1]);
			assertEquals(files("personal_resend_" + post + "_")[0].getPath(), stored(post).getProperty("SPOOL_FILES"));
		}
	}

	@Test
	public void aRepeatingSpoolTaskSplitsEveryPassAsTheFirst() throws Exception {
		// With a limit of 2, the first pass fills one file; the second pass writes 3 rows as 2
		// plus 1. Each pass starts its split count afresh.
		SpoolControlTask.SPOOL_LIMIT = 2;
		rows("20980101_4", null, "k1_1", "k2_1");
		RealTimeSpoolTask task = new RealTimeSpoolTask();
		run(task, props("POST_ID", "20980101_4", "WORKDAY", "20980101", "SEQNO", "4"));
		rows("20980101_4", null, "k3_1", "k4_1", "k5_1");
		run(task, null);

		File[] f = files("realtime_20980101_4_");
		assertEquals(3, f.length);
		assertEquals(Arrays.asList(2, 2, 1), Arrays.asList(count(f[0]), count(f[1]), count(f[2])));
	}

	@Test
	public void realTimeSpoolsNewMembersOnceAndAnEmptyPassLeavesNoFile() throws Exception {
		rows("20980101_3", null, "n1_1", "n2_1", "n3_1");
		// Already SENDING, so not spooled again but counted in the SENDING total below.
		rows("20980101_3", "SENDING", "n4_1");
		RealTimeSpoolTask task = new RealTimeSpoolTask();
		run(task, props("POST_ID", "20980101_3", "WORKDAY", "20980101", "SEQNO", "3"));

		List<String> lines = lines("realtime_20980101_3_");
		assertEquals(3, lines.size());
		assertEquals("n1_1", fields(lines.get(0))[2]);
		assertEquals("4", query("SELECT COUNT(*) FROM TMS_SEND_LIST WHERE POST_ID = '20980101_3' AND SEND_STATE = 'SENDING'"));
		assertNotNull(SpoolInfoManager.getSpoolInfo("20980101_3"));

		// No new rows, so the second pass must leave no new file.
		run(task, null);
		assertEquals(1, files("realtime_20980101_3_").length);
	}

	@Test
	public void divideSendSplitsTheSpoolEveryDivideCountOnlyWhenUsed() throws Exception {
		rows("T4D1", null, "d1_1", "d2_1", "d3_1", "d4_1", "d5_1");
		// Five members with DIVIDE_CNT 2 split as 2, 2 and 1.
		run(new CampBaseSpoolTask(), props("POST_ID", "T4D1", "MSG_TYPE", "SMS", "LIST_TABLE", "TMS_SEND_LIST", "DIVIDE_SEND_USE_YN", "Y", "DIVIDE_CNT", "2"));
		File[] f = files("T4D1_");
		assertEquals(3, f.length);
		assertEquals(Arrays.asList(2, 2, 1), Arrays.asList(count(f[0]), count(f[1]), count(f[2])));

		rows("T4D2", null, "d1_1", "d2_1", "d3_1");
		// With DIVIDE_SEND_USE_YN N the count is ignored and one file is written.
		run(new CampBaseSpoolTask(), props("POST_ID", "T4D2", "MSG_TYPE", "SMS", "LIST_TABLE", "TMS_SEND_LIST", "DIVIDE_SEND_USE_YN", "N", "DIVIDE_CNT", "2"));
		assertEquals(1, files("T4D2_").length);
	}

	static int count(File f) throws Exception {
		return Files.readAllLines(f.toPath()).size();
	}

	@Test
	public void spoolLimitSplitsTheSpoolAndCompressZipsEachFile() throws Exception {
		// Three members at limit 2 give two files, each zipped because spool.compress is true.
		SpoolControlTask.SPOOL_LIMIT = 2;
		eMsSystem.getProperties().setProperty("spool.compress", "true");
		rows("T4L1", null, "l1_1", "l2_1", "l3_1");
		run(new CampBaseSpoolTask(), props("POST_ID", "T4L1", "MSG_TYPE", "SMS", "LIST_TABLE", "TMS_SEND_LIST"));

		File[] f = files("T4L1_");
		assertEquals(2, f.length);
		for (File z : f) assertTrue(z.getName().endsWith(".zip"));
		try (ZipFile zip = new ZipFile(f[0])) {
			assertEquals(2, new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes()).split("\n").length);
		}
		// SPOOL_FILES lists every zip path in order, comma-separated.
		assertEquals(f[0].getPath() + "," + f[1].getPath(), stored("T4L1").getProperty("SPOOL_FILES"));
	}

	@Test
	public void marketingFilterLeavesOutMktNMembersOnlyWhenCampAndMktAreY() throws Exception {
		rows("T4F1", null, "f1_1", "f2_1:N", "f3_1");
		sql("INSERT INTO TMS_CAMP_SCHEDULE (POST_ID, MSG_TYPE) VALUES ('T4F1', 'SMS')");
		run(new CampBaseSpoolTask(), props("POST_ID", "T4F1", "MSG_TYPE", "SMS", "LIST_TABLE", "TMS_SEND_LIST", "CAMP_YN", "Y", "MKT_YN", "Y"));
		assertEquals(2, lines("T4F1_").size());
		assertFalse(String.join("\n", lines("T4F1_")).contains("f2_1"));
		assertEquals("FILTER", query("SELECT SEND_STATE FROM TMS_SEND_LIST WHERE TMS_M_ID = 'f2_1'"));
		assertEquals("1", query("SELECT FILTER_CNT FROM TMS_CAMP_SCHEDULE WHERE POST_ID = 'T4F1'"));

		rows("T4F2", null, "f1_1", "f2_1:N", "f3_1");
		// With MKT_YN N nothing is filtered, so all three members are spooled.
		run(new CampBaseSpoolTask(), props("POST_ID", "T4F2", "MSG_TYPE", "SMS", "LIST_TABLE", "TMS_SEND_LIST", "CAMP_YN", "Y", "MKT_YN", "N"));
		assertEquals(3, lines("T4F2_").size());
	}
}
