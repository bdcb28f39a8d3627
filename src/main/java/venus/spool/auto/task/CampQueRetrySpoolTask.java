/*
 * Re-spools the campaign targets chosen by a retry query and reuses CampBaseSpoolTask's addSpool
 * and execute_Finish. Only setTaskProperty differs: the work file id uses "_real_error_" and
 * next-spool generation is "N". The analyzer starts at step 1, and this method sets neither the
 * divide-list query nor the stop-flag query.
 */
package venus.spool.auto.task;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

public class CampQueRetrySpoolTask extends CampBaseSpoolTask {

	private static final Logger log = LoggerFactory.getLogger(CampQueRetrySpoolTask.class);

	protected static String QUERY_SELECT_QUE_RETRY_LIST = null;

	static {
		try {
			// Unlike the parent, a failed load only logs the message, and the query stays null
			// while the process carries on.
			QUERY_SELECT_QUE_RETRY_LIST = SqlManager.getQuery("COMMON", "QUERY_SELECT_QUE_RETRY_LIST");
		} catch (Exception ignore) {
			log.error(ignore.getMessage());
		}
	}

	public CampQueRetrySpoolTask() throws Exception {
	}

	@Override
	public void setTaskProperty(Properties prop) {

		if (TASK_PROPERTY == null) TASK_PROPERTY = new Properties();
		if (prop != null) TASK_PROPERTY.putAll(prop);

		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");

		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");

		WORK_FILE_ID = POST_ID.concat("_real_error_").concat(Cal.getSerialDate());

		setTaskID(POST_ID);
		setName(POST_ID+"_CampErrorSendTask");

		SELECT_TARGET_LIST_QUERY = QUERY_SELECT_QUE_RETRY_LIST;

		UPDATE_MKT_N_FILTER = QUERY_UPDATE_MKT_N_FILTER;
		UPDATE_SCHD_FILTERED_TARGET = QUERY_UPDATE_SCHD_FILTERED_TARGET;

		UPDATE_TARGET_LIST_QUERY = null;
		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;

		APPEND_TOTAL_SPOOL = true;

		SPOOL_ANALYZER.setSendType("CAMP");
		SPOOL_ANALYZER.setNextSpoolGenerate("N");
		SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE", Cal.getAddDayDate(1)));

		SPOOL_ANALYZER.setPostID(POST_ID);
		SPOOL_ANALYZER.setListTable(LIST_TABLE);
		// This method never assigns rowid, so the analyzer receives whatever value that field
		// already holds.
		SPOOL_ANALYZER.setRowid(rowid);

		SPOOL_ANALYZER.setStep(1);
	}
}
