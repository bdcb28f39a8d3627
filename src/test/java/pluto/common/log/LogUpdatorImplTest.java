/*
 * Tests LogUpdatorImpl through a small subclass that inserts into a scratch table. The connection
 * is given to the main updator with init_connection and also reaches its default updator. SQL
 * templates take ${KEY} values from a map. setEnd is passed on to the default updator after the
 * main one. The table is dropped and the pooled connection recycled in finally.
 */
package pluto.common.log;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;

public class LogUpdatorImplTest {
	/**
	 * Records setEnd calls in order, to check how they are passed on.
	 */
	static final List<String> CALLS = new ArrayList<String>();

	static class Upd extends LogUpdatorImpl {
		Upd(String name) { setName(name); }
		public String update(Object log) throws Exception {
			// OK is returned only when the insert affects exactly one row.
			return executeUpdate("INSERT INTO p3_log_upd (ID, MSG) VALUES (${ID}, '${MSG}')", log) == 1 ? OK : FAIL;
		}
		public void setEnd() throws Exception {
			CALLS.add("end:" + getName());
			super.setEnd();
		}
	}

	@Test
	public void updatesThroughItsConnectionAndPassesCallsToDefaultUpdators() throws Exception {
		eMsConnection conn = ConnectionPool.getConnection();
		conn.createStatement().executeUpdate("CREATE TABLE IF NOT EXISTS p3_log_upd (ID INT PRIMARY KEY, MSG VARCHAR(20))");
		try {
			Upd main = new Upd("main"), extra = new Upd("extra");
			// Wires extra as main's default updator; this has to come before init_connection so
			// the connection reaches extra too.
			main.setDefaultUpdator(extra);
			main.init_connection(conn);
			assertEquals(LogUpdatorImpl.OK, main.update(Map.of("ID", "1", "MSG", "first")));
			// extra never gets its own init_connection, yet its insert works, so it uses main's
			// connection.
			assertEquals(LogUpdatorImpl.OK, extra.update(Map.of("ID", "2")));
			eMsResultSet rs = main.executeQuery("SELECT MSG FROM p3_log_upd WHERE ID = ${ID}", Map.of("ID", "2"));
			assertTrue(rs.next());
			// The map has no MSG key, so ${MSG} is filled in as an empty string and reads back as
			// "".
			assertEquals("", rs.getString("MSG"));
			rs.close();
			main.setEnd();
			// setEnd runs on main first and then on its default updator.
			assertEquals(List.of("end:main", "end:extra"), CALLS);
			main.clear_connection();
			// A null connection raises NullPointerException; its message is the updator's name
			// followed by "CONNECTION IS NULL".
			try { new Upd("none").init_connection(null); fail(); } catch (NullPointerException e) { assertEquals("noneCONNECTION IS NULL", e.getMessage()); }
		} finally {
			conn.createStatement().executeUpdate("DROP TABLE p3_log_upd");
			conn.recycle();
		}
	}
}
