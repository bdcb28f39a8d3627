/*
 * Records one Kakao result. init opens the main connection and, when asked, a second connection
 * built from the kakao.db.* settings. The result-update statement is prepared on the second
 * connection if it exists, otherwise on the main one. The inherited update writes the list row on
 * the main connection and then runs that result update.
 */
package jupiter.mass.log.updator;

import java.util.Properties;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;

/**
 * 카카오 자동발송 결과 한 건을 발송 목록 행(@{LIST_TABLE} = 결과 행의 LIST_TABLE)에 쓰고,
 * 에이전트 결과 행을 처리됨으로 표시한다 (use.other.db 이면 kakao.db.* 데이터베이스에서).
 */
public class KakaoAutoUpdator extends SmsAutoUpdator {
	private eMsConnection moduleConnection = null;

	public void init(boolean useOtherDb) throws Exception {
		connection = ConnectionPool.getConnection();
		if (useOtherDb) {
			ConnectInfo info = new ConnectInfo();
			info.setDRIVER(eMsSystem.getProperty("kakao.db.driver"));
			info.setDB_URL(eMsSystem.getProperty("kakao.db.url"));
			info.setDB_UID(eMsSystem.getProperty("kakao.db.id"));
			info.setDB_PASS(eMsSystem.getProperty("kakao.db.pass"));
			info.setDB_INIT_QUERY(eMsSystem.getProperty("kakao.db.init"));
			moduleConnection = ConnectionPool.getConnection(info);
		}
		// With a second database, the result row lives there, while the list-table update still
		// uses the main connection.
		resultUpdate = (moduleConnection == null ? connection : moduleConnection)
				.prepareStatement(SqlManager.getQuery("COMMON_UPDATE", "QUERY_UPDATE_KAKAO_RESULT"), "${", "}");
	}

	public void update(Properties row) throws Exception {
		// Passing null is harmless: the inherited update takes the table name from the row's
		// LIST_TABLE, not from this argument.
		update(row, null);
	}

	public void release() {
		super.release();
		// super.release closes the result statement and recycles the main connection; the second
		// connection is recycled separately.
		if (moduleConnection != null) moduleConnection.recycle();
	}
}
