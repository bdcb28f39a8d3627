/*
 * Lends connections wrapped in eMsConnection. getConnection first reuses a still-valid idle
 * connection filed under the info's key, otherwise opens one through DriverManager and runs the
 * init query. The wrapper's recycle calls release, which resets the transaction state and files
 * the connection back under the same key. close simply closes.
 */
package pluto.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import pluto.config.eMsSystem;

/**
 * 데이터베이스 접속 풀. getConnection() 은 설정 db.driver, db.url, db.id, db.pass, db.init 의
 * 데이터베이스에, getConnection(ConnectInfo) 는 그 정보의 데이터베이스에 접속한다.
 * 돌려받은(recycle) 접속은 다음 요청에 다시 쓰인다.
 */
public class ConnectionPool {
	/**
	 * Idle connections per ConnectInfo key. Every read and write happens while synchronized on
	 * this map.
	 */
	private static final Map<String, LinkedList<Connection>> IDLE = new HashMap<String, LinkedList<Connection>>();

	private static ConnectInfo SYSTEM_INFO = null;

	/**
	 * Built once from the db.* settings; later changes to the loaded configuration are not seen.
	 */
	private static synchronized ConnectInfo getSystemInfo() {
		if (SYSTEM_INFO == null) {
			ConnectInfo info = new ConnectInfo();
			info.setDRIVER(eMsSystem.getProperty("db.driver"));
			info.setDB_URL(eMsSystem.getProperty("db.url"));
			info.setDB_UID(eMsSystem.getProperty("db.id"));
			info.setDB_PASS(eMsSystem.getProperty("db.pass"));
			info.setDB_INIT_QUERY(eMsSystem.getProperty("db.init"));
			SYSTEM_INFO = info;
		}
		return SYSTEM_INFO;
	}

	public static eMsConnection getConnection() throws Exception {
		return getConnection(getSystemInfo());
	}

	public static eMsConnection getConnection(ConnectInfo info) throws Exception {
		Connection con = null;
		synchronized (IDLE) {
			LinkedList<Connection> idle = IDLE.get(info.getKey());
			// Takes idle connections from the front until one answers isValid within 2 seconds;
			// dead ones are closed and dropped.
			while (con == null && idle != null && !idle.isEmpty()) {
				con = idle.removeFirst();
				if (!con.isValid(2)) {
					close(con);
					con = null;
				}
			}
		}
		// Connecting runs outside the IDLE lock, so a slow database does not block other threads'
		// reuse or release.
		if (con == null) {
			if (info.getDRIVER() != null && info.getDRIVER().length() > 0) {
				Class.forName(info.getDRIVER());
			}
			con = DriverManager.getConnection(info.getDB_URL(), info.getDB_UID(), info.getDB_PASS());
			// The init query runs only on freshly opened connections, not on reused ones.
			if (info.getDB_INIT_QUERY() != null && info.getDB_INIT_QUERY().trim().length() > 0) {
				try (Statement stmt = con.createStatement()) {
					stmt.execute(info.getDB_INIT_QUERY());
				}
			}
		}
		return new eMsConnection(con, info.getKey());
	}

	/**
	 * Called from eMsConnection.recycle. Uncommitted work is rolled back and auto-commit turned
	 * back on, so the next borrower starts clean.
	 */
	static void release(String key, Connection con) {
		try {
			// A connection already closed is neither pooled nor reported.
			if (con.isClosed()) return;
			if (!con.getAutoCommit()) {
				con.rollback();
				con.setAutoCommit(true);
			}
		} catch (Exception e) {
			close(con);
			return;
		}
		synchronized (IDLE) {
			IDLE.computeIfAbsent(key, k -> new LinkedList<Connection>()).add(con);
		}
	}

	static void close(Connection con) {
		try {
			con.close();
		} catch (Exception ignore) {
		}
	}
}
