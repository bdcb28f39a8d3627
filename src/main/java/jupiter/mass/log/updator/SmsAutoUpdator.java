/*
 * Call order is init_con, then update for each result row, then release. init_con prepares the
 * agent-result update once, with the agent table name placed into the SQL text. Each update call
 * builds a fresh list-table statement from that row's LIST_TABLE, runs it, closes it, and then
 * runs the prepared result update with the same row.
 */
package jupiter.mass.log.updator;

import java.util.Properties;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.util.StringConvertUtil;

/**
 * SMS 결과 한 건을 발송 목록 행(@{LIST_TABLE} = 결과 행의 LIST_TABLE)에 쓰고,
 * 에이전트 결과 행(@{SMS_LIST_TABLE} = init_con 의 테이블)을 처리됨으로 표시한다.
 */
public class SmsAutoUpdator {
	protected eMsConnection connection = null;
	protected eMsPreparedStatement resultUpdate = null;

	public void init_con(String listTable) throws Exception {
		connection = ConnectionPool.getConnection();
		// @{SMS_LIST_TABLE} is replaced in the SQL text before preparing, while ${...} names stay
		// as values taken from each row.
		resultUpdate = connection.prepareStatement(StringConvertUtil.ppsParseSQL(
				SqlManager.getQuery("COMMON_UPDATE", "QUERY_UPDATE_SMS_RESULT"), "SMS_LIST_TABLE", listTable, "@{", "}"), "${", "}");
	}

	public void update(Properties row, String listTable) throws Exception {
		// A new statement is built per row because the target table comes from the row itself; a
		// missing LIST_TABLE becomes "".
		eMsPreparedStatement listUpdate = connection.prepareStatement(StringConvertUtil.ppsParseSQL(
				SqlManager.getQuery("COMMON_UPDATE", "QUERY_UPDATE_SEND_LIST_RESULT"), "LIST_TABLE", row.getProperty("LIST_TABLE", ""), "@{", "}"), "${", "}");
		try {
			listUpdate.executeUpdate(row);
		} finally {
			// The statement is closed even on failure. If the list update throws, the result row
			// is never marked.
			listUpdate.close();
		}
		resultUpdate.executeUpdate(row);
	}

	public void release() {
		// The null checks let release run after a failed or skipped init.
		if (resultUpdate != null) resultUpdate.close();
		if (connection != null) connection.recycle();
	}
}
