/*
 * Turns SQL with open+NAME+close markers into positional "?" SQL and records the names in order.
 * connectTo prepares it on a borrowed connection. Each execute binds the parameters from the given
 * map by name.
 */
package pluto.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * open+NAME+close (예: ${NAME}) 자리를 바인딩 변수로 바꾼 PreparedStatement.
 * 실행할 때 map 에서 NAME 의 값을 찾아 채운다. 값이 없거나 map 이 null 이면 NULL 을 바인딩한다.
 */
public class eMsPreparedStatement {
	private final String sql;
	/**
	 * One entry per marker in order of appearance; a name used twice is bound twice.
	 */
	private final List<String> names = new ArrayList<String>();
	private PreparedStatement statement = null;

	public eMsPreparedStatement(String source, String open, String close) {
		StringBuilder buf = new StringBuilder();
		int pos = 0;
		while (true) {
			int start = source.indexOf(open, pos);
			// Example: "a=${X} and b=${Y}" with open "${" and close "}" becomes "a=? and b=?" with
			// names X, Y.
			int end = start < 0 ? -1 : source.indexOf(close, start + open.length());
			// With no opening marker left, or an opening marker without a closing one, scanning
			// stops; the rest is copied unchanged.
			if (end < 0) break;
			buf.append(source, pos, start).append('?');
			names.add(source.substring(start + open.length(), end));
			pos = end + close.length();
		}
		buf.append(source.substring(pos));
		this.sql = buf.toString();
	}

	public void connectTo(eMsConnection connection) throws SQLException {
		// Must be called before executeUpdate or executeQuery, which use the statement it sets.
		this.statement = connection.getConnection().prepareStatement(sql);
	}

	private void bind(Map params) throws SQLException {
		for (int i = 0; i < names.size(); i++) {
			Object value = params == null ? null : params.get(names.get(i));
			// Every value is bound as its toString text, at parameter index i + 1 because JDBC
			// counts from 1.
			statement.setObject(i + 1, value == null ? null : value.toString());
		}
	}

	public int executeUpdate(Map params) throws SQLException {
		bind(params);
		return statement.executeUpdate();
	}

	public eMsResultSet executeQuery(Map params) throws SQLException {
		bind(params);
		// No owner is set here; eMsStatement.executeQuery sets one so that closing the result also
		// closes this statement.
		return new eMsResultSet(statement.executeQuery(), null);
	}

	public void close() {
		try {
			if (statement != null) statement.close();
		} catch (SQLException ignore) {
		}
	}
}
