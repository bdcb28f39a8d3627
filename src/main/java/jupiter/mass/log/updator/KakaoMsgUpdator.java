/*
 * Scheduled task that reads Kakao message result rows, updates the log table and that row's
 * send-list table for each one, then updates schedule info once per post ID. The calls run in
 * order: setTaskProperty stores the properties used as select parameters and the use.other.db
 * flag, execute_initiate opens connections and prepares statements, execute does the work, and
 * release_Resource closes everything. With use.other.db true, the select and log update run on a
 * second database configured from kakao.db.* properties; send-list and schedule updates always use
 * the default pool. The summary map counts updated rows per post ID.
 */
package jupiter.mass.log.updator;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.schedule.Task;
import pluto.util.Cal;

public class KakaoMsgUpdator extends Task {

	private static final Logger log = LoggerFactory.getLogger(KakaoMsgUpdator.class);

	/**
	 * Filled from kakao.db.* properties in the static block even when the second database is not
	 * used.
	 */
	private static ConnectInfo otherConnectInfo = new ConnectInfo();

	private static String querySelectTargetList = null;
	private static String queryUpdateTargetList = null;
	private static String queryUpdateSendList = null;
	private static String queryUpdateScheduleInfo = null;

	private eMsConnection oriCon = null;
	private eMsConnection moduleCon = null;

	private eMsResultSet rsSelect = null;
	private eMsPreparedStatement psSelect = null;
	private eMsPreparedStatement psLogUpdate = null;
	private eMsPreparedStatement psSchdUpdate = null;
	
	private boolean isOtherDb = false;
	
	private Properties taskProp = null;

	// POST_ID별 처리 건수 요약
	private Map<String, ScheduleTblBean> summary = new HashMap<String, ScheduleTblBean>();
	
	static {

		querySelectTargetList = SqlManager.getQuery("MSG_UPDATE", "QUERY_SELECT_TARGET_LIST");
		queryUpdateTargetList = SqlManager.getQuery("MSG_UPDATE", "QUERY_UPDATE_TARGET_LIST");
		queryUpdateSendList = SqlManager.getQuery("MSG_UPDATE", "QUERY_UPDATE_SEND_LIST");
		queryUpdateScheduleInfo = SqlManager.getQuery("MSG_UPDATE", "QUERY_UPDATE_SCHEDULE_INFO");

		otherConnectInfo.setDRIVER(eMsSystem.getProperty("kakao.db.driver"));
		otherConnectInfo.setDB_URL(eMsSystem.getProperty("kakao.db.url"));
		otherConnectInfo.setDB_UID(eMsSystem.getProperty("kakao.db.id"));
		otherConnectInfo.setDB_PASS(eMsSystem.getProperty("kakao.db.pass"));
		otherConnectInfo.setDB_INIT_QUERY(eMsSystem.getProperty("kakao.db.init"));
		otherConnectInfo.setDB_BASE_CHARSET(eMsSystem.getProperty("kakao.db.base.charset"));
		otherConnectInfo.setDB_OUT_CHARSET(eMsSystem.getProperty("kakao.db.out.charset"));
		otherConnectInfo.setDB_IN_CHARSET(eMsSystem.getProperty("kakao.db.in.charset"));

	}

	public KakaoMsgUpdator() {

	}// end constructor

	/**
	 * 태스크 설정 값을 셋팅한다.
	 *
	 * @param _prop java.util.Properties
	 */
	@Override
	public void setTaskProperty(java.util.Properties _prop) {

		taskProp = _prop;

		String currentTime = Cal.getSerialDate();
		// Name and task ID both carry the serial date taken when the properties are set.
		setName("KakaoMsgUpdator_at_" + currentTime);
		setTaskID("KakaoMsgUpdator_at_" + currentTime);

		isOtherDb = Boolean.parseBoolean(taskProp.getProperty("use.other.db", "false"));

	}// end
	
	@Override
	public void execute_initiate() throws Exception {

		log.info("{}... START", this.getName());

		oriCon = ConnectionPool.getConnection();

		if (isOtherDb) {
			moduleCon = ConnectionPool.getConnection(otherConnectInfo);
			psSelect = moduleCon.prepareStatement(querySelectTargetList, "${", "}");
			psLogUpdate = moduleCon.prepareStatement(queryUpdateTargetList, "${", "}");
		}

		// Without the second database, the select and log update use the default connection.
		if (moduleCon == null) {
			psSelect = oriCon.prepareStatement(querySelectTargetList, "${", "}");
			psLogUpdate = oriCon.prepareStatement(queryUpdateTargetList, "${", "}");
		}
		
		psSchdUpdate = oriCon.prepareStatement(queryUpdateScheduleInfo, "${", "}");
	}

	/**
	 * 결과 대상 목록을 조회하여 로그/발송 목록을 갱신하고, 스케줄 요약 정보를 갱신한다.
	 *
	 */
	@Override
	public void execute() throws Exception {
		
		// The task properties themselves serve as parameters of the select query.
		rsSelect = psSelect.executeQuery(taskProp);

		while (rsSelect.next()) {
			
			Properties result = new Properties();
			eMsPreparedStatement psListUpdate = null;

			try {
				rsSelect.putToMap(result, false);

				log.debug("Target List Info: {}", result);

				String postId = result.getProperty("POST_ID", "");
				// Rows without a POST_ID are skipped and not counted.
				if (postId.isEmpty()) {
					continue;
				}

				// The table name differs per row, so it is pasted into the query text and prepared
				// anew, e.g. with LIST_TABLE "T1" every "@{LIST_TABLE}" becomes "T1".
				String listUpdateQuery = ppsParseSQL(queryUpdateSendList, "LIST_TABLE", result.getProperty("LIST_TABLE", ""), "@{", "}");
				psListUpdate = oriCon.prepareStatement(listUpdateQuery, "${", "}");

				// Because of the short-circuit, the send-list update is not tried when the log
				// update changes no rows, and a row counts only when both updates change at least
				// one row.
				if (psLogUpdate.executeUpdate(result) < 1 || psListUpdate.executeUpdate(result) < 1) {
					log.error("[ERROR] Msg Result is not updated. {}", result);
					continue;
				}

				ScheduleTblBean bean = summary.get(postId);
				if (bean == null) {
					bean = new ScheduleTblBean(postId);
					summary.put(postId, bean);
				}
				bean.addSwitchedCnt();

			} catch (Exception e) {
				log.error("[ERROR] Msg Result process.", e);
			} finally {
				// The per-row statement is closed after each row, including rows left through
				// continue.
				if (psListUpdate != null) psListUpdate.close();
			}
		}

        if (!summary.isEmpty()) {
        	updateSummary(summary);
        }
	}
	
	@Override
	public void execute_initiateError(Throwable thw) {

		log.error("execute_initiateError()...", thw);

	}// end

	@Override
	public void release_Resource() {

		if (rsSelect != null) rsSelect.close();

		if (psSelect != null) psSelect.close();
		if (psLogUpdate != null) psLogUpdate.close();
		if (psSchdUpdate != null) psSchdUpdate.close();

		if (moduleCon != null) moduleCon.close();
		if (oriCon != null) oriCon.close();

		log.info("{}... END", this.getName());

	}
	
	private void updateSummary(Map<String, ScheduleTblBean> target) {

		for (Map.Entry<String, ScheduleTblBean> t : target.entrySet()) {

			ScheduleTblBean b = t.getValue();

			log.debug("updateSummary... target: {}", b);

			try {

				// A failed update for one post ID is logged and the other post IDs are still
				// updated.
				if (psSchdUpdate.executeUpdate(b.getElement("AUTO")) < 1) {
					log.error("[ERROR] Summary is not updated. target: {}", b);
				}

			} catch (Exception e) {
				log.error("[ERROR] Summary is not updated.", e);
			}

		}

	}

	protected String ppsParseSQL(String source, String mapping, String value, String start, String end) {

		// A null mapping or source returns source unchanged.
		if (mapping == null || source == null) {
			return source;
		}
		return replace_target(source, start + mapping + end, value);
	}

	public static String replace_target(String target, String from, String to) {
		int idx1 = 0;
		int idx2 = 0;

		if (target == null || from == null || to == null) {
			return null;
		}

		// Replaces every occurrence from left to right; the search resumes after the inserted
		// text, so a replacement containing the pattern is not rescanned, e.g. "a@{X}b@{X}" with
		// "1" becomes "a1b1".
		while ((idx2 = target.indexOf(from, idx1)) != -1) {
			String tart = target.substring(0, idx2);
			// tart 템프에 앞 내용을 짤라온다.
			String reart = target.substring(idx2 + from.length());
			// reart 템프에 뒷 내용을 짤라온다.
			target = tart + to + reart;
			// 재 조합한다.
			idx1 = idx2 + to.length();
			// next start....
		}
		return target;
	}

}// end class
