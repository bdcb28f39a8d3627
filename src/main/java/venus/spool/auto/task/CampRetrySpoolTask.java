/*
 * Configures a campaign retry spool task. A static block loads the retry target-list query from
 * the COMMON SQL group. setTaskProperty then merges the send properties, derives the task identity
 * and work file name, and wires the inherited query fields and spool analyzer before the base
 * class does its work.
 */
package venus.spool.auto.task;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.util.Cal;

public class CampRetrySpoolTask extends CampBaseSpoolTask {
	
	private static final Logger log = LoggerFactory.getLogger(CampRetrySpoolTask.class);
	
	protected static String QUERY_SELECT_RETRY_SEND_LIST = null;

	static {
		try {
								
			// If the lookup throws, the error is only logged and the field stays null, so class
			// loading still succeeds and setTaskProperty copies that null into the target-list
			// query.
			QUERY_SELECT_RETRY_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_SELECT_RETRY_SEND_LIST");
			
		} catch(Exception ignore) {
			log.error(ignore.getMessage());
		}
	}	
	
	public CampRetrySpoolTask() throws Exception {
		
	}
	
	public void setTaskProperty(Properties prop) {
		if (TASK_PROPERTY == null) {
			TASK_PROPERTY = new Properties();
		}
		if (prop != null) {
			TASK_PROPERTY.putAll(prop);
		}
		
		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");
		
		// POST_ID must be in the merged properties, because concat on a null POST_ID throws
		// NullPointerException; for example, P1 gives P1_real_retry_ followed by the Cal serial
		// date.
		WORK_FILE_ID = POST_ID.concat("_real_retry_").concat(Cal.getSerialDate());
		
		setTaskID(POST_ID);
		setName(POST_ID + "_CampRetrySendTask");

		SELECT_TARGET_LIST_QUERY = QUERY_SELECT_RETRY_SEND_LIST;

		UPDATE_MKT_N_FILTER = QUERY_UPDATE_MKT_N_FILTER;
		UPDATE_SCHD_FILTERED_TARGET = QUERY_UPDATE_SCHD_FILTERED_TARGET;
		// Only the two filter updates are set here; the per-list update query is left null.
		UPDATE_TARGET_LIST_QUERY = null;
		
		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;
		
		APPEND_TOTAL_SPOOL = true;
		
		SPOOL_ANALYZER.setSendType("CAMP");
		SPOOL_ANALYZER.setNextSpoolGenerate("Y");
		// 최대발송일은 QUE_CLOSE_DATE, 없으면 내일까지
		SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE", Cal.getAddDayDate(1)));
		SPOOL_ANALYZER.setPostID(POST_ID);
		SPOOL_ANALYZER.setListTable(LIST_TABLE);
		// rowid is not read from the properties here, so the analyzer gets whatever the inherited
		// field already holds.
		SPOOL_ANALYZER.setRowid(rowid);
		SPOOL_ANALYZER.setStep(0);		
	}
	
}
