/*
 * Wraps one pooled JDBC connection together with its pool key. It hands out statement wrappers and
 * forwards transaction calls. It ends in exactly one of two ways: recycle returns the connection
 * to ConnectionPool, or destroy closes it. The first of these calls wins.
 */
package pluto.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * 풀에서 빌린 접속. recycle 또는 close 는 접속을 풀에 돌려주며 두 번 불러도 한 번만 돌려준다.
 * destroy 는 접속을 풀에 돌려주지 않고 닫는다.
 */
public class eMsConnection {
	private final Connection connection;
	private final String poolKey;
	/**
	 * Set by the first recycle, close or destroy; later calls of any of them do nothing.
	 */
	private boolean released = false;

	eMsConnection(Connection connection, String poolKey) {
		this.connection = connection;
		this.poolKey = poolKey;
	}

	/**
	 * Package-private so eMsPreparedStatement can prepare its rewritten SQL on the raw connection.
	 */
	Connection getConnection() {
		return connection;
	}

	public String getName() {
		// Example: key "jdbc:x|app" gives "eMsConnection[jdbc:x|app]@" followed by this wrapper's
		// identity hash in hex.
		return "eMsConnection[" + poolKey + "]@" + Integer.toHexString(System.identityHashCode(this));
	}

	public eMsStatement createStatement() throws SQLException {
		return new eMsStatement(this, connection.createStatement());
	}

	public void recycleStatement(eMsStatement stmt) {
		if (stmt != null) stmt.close();
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}

	/**
	 * The placeholders are rewritten to "?" first, then the statement is prepared on this
	 * connection.
	 */
	public eMsPreparedStatement prepareStatement(String sql, String open, String close) throws SQLException {
		eMsPreparedStatement pstmt = new eMsPreparedStatement(sql, open, close);
		pstmt.connectTo(this);
		return pstmt;
	}

	public void setAutoCommit(boolean flag) throws SQLException {
		connection.setAutoCommit(flag);
	}

	public void commit() throws SQLException {
		connection.commit();
	}

	public void rollback() throws SQLException {
		connection.rollback();
	}

	public synchronized void recycle() {
		if (released) return;
		released = true;
		ConnectionPool.release(poolKey, connection);
	}

	public void close() {
		recycle();
	}

	/**
	 * Unlike recycle, the connection never goes back to the pool.
	 */
	public synchronized void destroy() {
		if (released) return;
		released = true;
		ConnectionPool.close(connection);
	}
}
