/*
 * Wraps a JDBC ResultSet for row-by-row reading. putToMap copies the current row into a map and
 * can add one delimited line of all values. close also closes the owning prepared statement when
 * one was attached.
 */
package pluto.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;

import pluto.config.eMsSystem;

public class eMsResultSet {
	private final ResultSet resultSet;
	/**
	 * Set only for results of named-parameter queries; otherwise null, and the caller closes the
	 * statement separately.
	 */
	private eMsPreparedStatement owner;

	eMsResultSet(ResultSet resultSet, eMsPreparedStatement owner) {
		this.resultSet = resultSet;
		this.owner = owner;
	}

	void setOwner(eMsPreparedStatement owner) {
		this.owner = owner;
	}

	public boolean next() throws SQLException {
		return resultSet.next();
	}

	public String getString(String column) throws SQLException {
		return resultSet.getString(column);
	}

	/**
	 * 현재 행을 컬럼 라벨을 키로 target 에 넣는다. SQL NULL 인 컬럼은 넣지 않는다.
	 * appendTotal 이 true 이면 행의 값들을 spool.delimit 로 이은 TOTAL_SPOOL_LINE 도 넣는다.
	 */
	public void putToMap(Map target, boolean appendTotal) throws SQLException {
		ResultSetMetaData meta = resultSet.getMetaData();
		// Read on every call, so a reloaded spool.delimit takes effect on the next row.
		String delimit = eMsSystem.getProperty("spool.delimit", "|");
		StringBuilder total = new StringBuilder();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			String value = resultSet.getString(i);
			if (value != null) target.put(meta.getColumnLabel(i), value);
			// A delimiter goes between every pair of columns, including SQL NULL ones. Example: 1,
			// NULL, 3 with "|" gives "1||3".
			if (i > 1) total.append(delimit);
			if (value != null) total.append(value);
		}
		if (appendTotal) target.put("TOTAL_SPOOL_LINE", total.toString());
	}

	public void close() {
		try {
			resultSet.close();
		} catch (SQLException ignore) {
		}
		// The ResultSet is closed first, then the statement that produced it.
		if (owner != null) owner.close();
	}
}
