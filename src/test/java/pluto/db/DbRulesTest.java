/*
 * Runs against the pooled database and the placeholder utility. Statements written with ${NAME}
 * markers are bound from a map, and text templates are filled from Properties. A connection
 * recycled twice must still enter the pool only once. Every borrowed connection is handed back
 * through recycle in a finally block.
 */
package pluto.db;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

import pluto.util.StringConvertUtil;

public class DbRulesTest {
	@Test
	public void namedParametersAreBoundFromTheMap() throws Exception {
		eMsConnection con = ConnectionPool.getConnection();
		try {
			eMsPreparedStatement pstmt = con.prepareStatement(
					"SELECT ${A} AS A, CONCAT(${B}, ${A}) AS B, ${MISSING} AS C", "${", "}");
			Map<String, String> map = new HashMap<String, String>();
			// The apostrophe in the value must not break the statement, so the value is bound
			// rather than spliced into the SQL text.
			map.put("A", "it's");
			map.put("B", "x");
			eMsResultSet rs = pstmt.executeQuery(map);
			assertTrue(rs.next());
			Properties row = new Properties();
			rs.putToMap(row, true);
			assertEquals("it's", row.getProperty("A"));
			assertEquals("xit's", row.getProperty("B"));
			// MISSING has no map entry, so C comes back null and putToMap leaves it out of the
			// Properties.
			assertFalse(row.containsKey("C"));
			// TOTAL_SPOOL_LINE joins the columns in order with a trailing bar, so the null C adds
			// nothing after the last bar.
			assertEquals("it's|xit's|", row.getProperty("TOTAL_SPOOL_LINE"));
			rs.close();
			// A null map binds every slot to null.
			rs = pstmt.executeQuery(null);
			assertTrue(rs.next());
			assertNull(rs.getString("A"));
			pstmt.close();
		} finally {
			con.recycle();
		}
	}

	@Test
	public void placeholdersAreFilledOrKept() {
		Properties values = new Properties();
		values.setProperty("ID", "7");
		// With the first flag true, a key absent from values becomes empty instead of keeping its
		// marker.
		assertEquals("a=7, b=", StringConvertUtil.ConvertString("a=${ID}, b=${NONE}", values, "${", "}", true, false));
		StringBuffer out = new StringBuffer("x:");
		// This overload appends to the given buffer. With null values and the flag false, both
		// markers are copied as they are.
		StringConvertUtil.ConvertString(out, "a=${ID}, b=${NONE}", null, "${", "}", false, false);
		assertEquals("x:a=${ID}, b=${NONE}", out.toString());
		// A null template appends nothing, leaving the buffer unchanged.
		StringConvertUtil.ConvertString(out, null, values, "${", "}", true, false);
		assertEquals("x:a=${ID}, b=${NONE}", out.toString());
	}

	@Test
	public void connectionRecycledTwiceIsHandedOutOnce() throws Exception {
		eMsConnection first = ConnectionPool.getConnection();
		first.recycle();
		// A second recycle of the same wrapper must not add it to the pool again, or a and b below
		// would share one connection.
		first.recycle();
		eMsConnection a = ConnectionPool.getConnection();
		eMsConnection b = ConnectionPool.getConnection();
		try {
			assertNotSame(a.getConnection(), b.getConnection());
			assertTrue(a.getConnection().isValid(1));
		} finally {
			a.recycle();
			b.recycle();
		}
	}
}
