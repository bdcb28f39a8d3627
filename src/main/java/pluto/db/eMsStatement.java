/*
 * Wraps a plain JDBC Statement obtained from an eMsConnection. The named-parameter query instead
 * uses a separate prepared statement, whose lifetime is tied to the returned result.
 */
package pluto.db;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class eMsStatement {
	/**
	 * Kept only so executeQuery can prepare named-parameter statements on the same connection.
	 */
	private final eMsConnection connection;
	private final Statement statement;

	eMsStatement(eMsConnection connection, Statement statement) {
		this.connection = connection;
		this.statement = statement;
	}

	public int executeUpdate(String sql) throws SQLException {
		return statement.executeUpdate(sql);
	}

	public boolean execute(String sql) throws SQLException {
		return statement.execute(sql);
	}

	public eMsResultSet executeQuery(String sql) throws SQLException {
		return new eMsResultSet(statement.executeQuery(sql), null);
	}

	/**
	 * open+NAME+close 자리를 params 의 값으로 바인딩하여 조회한다.
	 */
	public eMsResultSet executeQuery(String sql, Properties params, String open, String close) throws SQLException {
		// Prepares a new statement on each call, independent of the wrapped Statement.
		eMsPreparedStatement pstmt = connection.prepareStatement(sql, open, close);
		eMsResultSet rs = pstmt.executeQuery(params);
		// Closing the returned result set is what closes this prepared statement.
		rs.setOwner(pstmt);
		return rs;
	}

	public void close() {
		try {
			statement.close();
		} catch (SQLException ignore) {
		}
	}
}
