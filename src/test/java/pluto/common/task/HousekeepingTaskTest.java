/*
 * Tests the housekeeping tasks. SystemCheckTask.init writes server and daemon status rows, and
 * each run of the task refreshes them. In "daemon" mode only the daemon row is written.
 * DenyFilterTask loads TMS_DENY_LIST and decrypts its entries into a lookup that checkDenyEmail
 * answers. A reload that hits a row it cannot decrypt keeps the previous list. All tests share one
 * connection and one TaskManager set up once, and test rows are removed after each test.
 */
package pluto.common.task;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import pluto.config.eMsSystem;
import pluto.schedule.TaskManager;

public class HousekeepingTaskTest {
	/**
	 * One JDBC connection shared by the setup, the cleanup and every query in the class.
	 */
	static Connection db;

	@BeforeClass
	public static void setUp() throws Exception {
		db = DriverManager.getConnection(eMsSystem.getProperty("db.url"), "tms", "tms");
		Properties prop = new Properties();
		prop.setProperty(TaskManager.KEY_CHECK_INTERVAL, "200");
		prop.setProperty(TaskManager.KEY_WORKER_SIZE, "10");
		TaskManager.init(prop);
	}

	@After
	public void clean() throws Exception {
		try (Statement st = db.createStatement()) {
			st.executeUpdate("DELETE FROM TMS_SYSTEM_DAEMON_INFO WHERE SERVER_ID LIKE 'test-%'");
			st.executeUpdate("DELETE FROM TMS_SYSTEM_SERVER_INFO WHERE SERVER_ID LIKE 'test-%'");
			// Rows inserted here have a NULL REG_DATE and an encrypted value without the "test:"
			// prefix, so the second condition is what removes them.
			st.executeUpdate("DELETE FROM TMS_DENY_LIST WHERE DENY_EMAIL LIKE 'test:%' OR REG_DATE IS NULL");
		}
	}

	/**
	 * Returns the first column of the first row, or null if there is no row.
	 */
	static String query(String sql) throws Exception {
		try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	static Properties settings(String server, String type) {
		Properties prop = new Properties();
		// Starts from the system settings and overrides only the server ID and the mode.
		prop.putAll(eMsSystem.getProperties());
		prop.setProperty("tms.server.id", server);
		prop.setProperty("analysis.type", type);
		return prop;
	}

	@Test
	public void serverModeWritesBothRowsAtStartAndUpdatesThemEveryPeriod() throws Exception {
		SystemCheckTask.init(settings("test-srv", "server"));
		// MAX_HDD may read back as a decimal string such as "500.0"; removing ".0" lets it parse
		// as a long, and a positive value shows init measured the disk.
		assertTrue(Long.parseLong(query("SELECT MAX_HDD FROM TMS_SYSTEM_SERVER_INFO WHERE SERVER_ID='test-srv'").replace(".0", "")) > 0);
		try (Statement st = db.createStatement()) {
			// Backdating both rows and setting CURRENT_HDD to -1 means the join below counts 1
			// only after one run has rewritten both rows.
			st.executeUpdate("UPDATE TMS_SYSTEM_DAEMON_INFO SET UPDATE_DATE='2000-01-01' WHERE SERVER_ID='test-srv'");
			st.executeUpdate("UPDATE TMS_SYSTEM_SERVER_INFO SET UPDATE_DATE='2000-01-01', CURRENT_HDD=-1 WHERE SERVER_ID='test-srv'");
		}
		SystemCheckTask task = new SystemCheckTask();
		TaskManager.executeTask(task);
		// Joins on SERVER_ID and DAEMON_ID, so both rows must belong to the same daemon and both
		// must be refreshed.
		String sql = "SELECT COUNT(*) FROM TMS_SYSTEM_SERVER_INFO s JOIN TMS_SYSTEM_DAEMON_INFO d USING (SERVER_ID, DAEMON_ID) "
				+ "WHERE SERVER_ID='test-srv' AND s.UPDATE_DATE > '2001-01-01' AND d.UPDATE_DATE > '2001-01-01' AND s.CURRENT_HDD > 0";
		// The task runs on a worker, so this polls for up to 4 s.
		for (int i = 0; i < 40 && !"1".equals(query(sql)); i++) Thread.sleep(100);
		assertEquals("1", query(sql));
		task.destroy();
	}

	@Test
	public void daemonModeWritesOnlyTheDaemonRow() throws Exception {
		SystemCheckTask.init(settings("test-dmn", "daemon"));
		assertEquals("backend", query("SELECT DAEMON_NAME FROM TMS_SYSTEM_DAEMON_INFO WHERE SERVER_ID='test-dmn'"));
		// Daemon mode leaves no server row.
		assertEquals("0", query("SELECT COUNT(*) FROM TMS_SYSTEM_SERVER_INFO WHERE SERVER_ID='test-dmn'"));
	}

	static String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// AES/ECB/PKCS5 with the configured EMAIL_ENCR key, then Base64, the form the deny list
		// rows are stored in here.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(eMsSystem.getProperty("crypto.key.EMAIL_ENCR").getBytes("UTF-8"), "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes("UTF-8")));
	}

	@Test
	public void denyListIsLoadedAndDecrypted() throws Exception {
		try (Statement st = db.createStatement()) {
			st.executeUpdate("INSERT INTO TMS_DENY_LIST (DENY_EMAIL, REG_DATE) VALUES ('" + encrypt("deny@test.example") + "', NULL)");
		}
		TaskManager.executeTask(new DenyFilterTask());
		// Polls for up to 4 s until the asynchronous load makes the address visible.
		for (int i = 0; i < 40 && !DenyFilterTask.checkDenyEmail("deny@test.example"); i++) Thread.sleep(100);
		assertTrue(DenyFilterTask.checkDenyEmail("deny@test.example"));
		// Only addresses in the list match.
		assertFalse(DenyFilterTask.checkDenyEmail("other@test.example"));
	}

	@Test
	public void denyListIsKeptWhenAReloadFails() throws Exception {
		// First pass adds a valid entry; second pass adds a row that does not decrypt, so that
		// reload fails.
		for (String row : new String[] { encrypt("kept@test.example"), "!PL-not-encrypted" }) {
			try (Statement st = db.createStatement()) {
				st.executeUpdate("INSERT INTO TMS_DENY_LIST (DENY_EMAIL, REG_DATE) VALUES ('" + row + "', NULL)");
			}
			// Waits until no DenyFilterTask is registered before submitting, so the new run is not
			// made while an earlier one is still listed.
			for (int i = 0; i < 40 && TaskManager.isRegistTask("DenyFilterTask"); i++) Thread.sleep(100);
			TaskManager.executeTask(new DenyFilterTask());
			for (int i = 0; i < 40 && TaskManager.isRegistTask("DenyFilterTask"); i++) Thread.sleep(100);
			// Checked after each pass, so after the failed reload the address loaded before must
			// still be denied.
			assertTrue(DenyFilterTask.checkDenyEmail("kept@test.example"));
		}
	}
}
