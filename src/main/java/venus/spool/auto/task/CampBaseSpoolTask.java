/*
 * Builds the spool for a campaign ("CAMP") send from database rows. Like the auto task, it loads
 * its COMMON queries once per class and exits the process if a load fails. It also loads two
 * filter update queries and hands them to the inherited fields. setTaskProperty must run before
 * spooling to set up the inherited fields and the analyzer. addSpool turns each row's prepared
 * TOTAL_SPOOL_LINE into one spool line, and execute_Finish writes the registered spool info path
 * back, keyed by POST_ID and MSG_TYPE.
 */
package venus.spool.auto.task;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.eMsStatement;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.AbstractDbSpoolTask;

public class CampBaseSpoolTask extends AbstractDbSpoolTask {

	private static final Logger log = LoggerFactory.getLogger(CampBaseSpoolTask.class);

	public static List QUERY_UPDATE_STATE_START = null;
	public static List QUERY_UPDATE_STATE_END = null;
	public static List QUERY_UPDATE_STATE_INFO = null;

	public static String QUERY_SELECT_BASE_SEND_LIST = null;
	public static String QUERY_SELECT_BASE_DIVIDE_SEND_LIST = null;

	/**
	 * Filter update queries, passed to the inherited UPDATE_MKT_N_FILTER and
	 * UPDATE_SCHD_FILTERED_TARGET fields in setTaskProperty.
	 */
	public static String QUERY_UPDATE_MKT_N_FILTER= null;
	public static String QUERY_UPDATE_SCHD_FILTERED_TARGET = null;

	public static String QUERY_CHECK_STOP_FLAG = null;

	protected static String QUERY_UPDATE_SPOOL_CONF = null;

    static {
    	// As in AutoBaseSpoolTask, any load failure logs the message and stops the process with
    	// exit status 1.
    	try {
			QUERY_UPDATE_STATE_START = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_START");
			QUERY_UPDATE_STATE_END = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_END");

			QUERY_CHECK_STOP_FLAG = SqlManager.getQuery("COMMON", "QUERY_CHECK_STOP_FLAG");
			QUERY_UPDATE_STATE_INFO = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_INFO");

			QUERY_SELECT_BASE_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_SELECT_BASE_SEND_LIST");
			QUERY_SELECT_BASE_DIVIDE_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_SELECT_BASE_DIVIDE_SEND_LIST");

			QUERY_UPDATE_MKT_N_FILTER = SqlManager.getQuery("COMMON", "QUERY_UPDATE_MKT_N_FILTER");
			QUERY_UPDATE_SCHD_FILTERED_TARGET = SqlManager.getQuery("COMMON", "QUERY_UPDATE_SCHD_FILTERED_TARGET");
			QUERY_UPDATE_SPOOL_CONF = SqlManager.getQuery("COMMON", "QUERY_UPDATE_SPOOL_CONF");
		} catch (Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
    }

	protected String INSTANCE_QUERY_CHECK_STOP_FLAG = null;
	protected List INSTANCE_QUERY_UPDATE_STATE_INFO = null;

	public CampBaseSpoolTask() throws Exception { }

	@Override
	public void setTaskProperty(Properties prop) {

		if (TASK_PROPERTY == null) TASK_PROPERTY = new Properties();
		if (prop != null) TASK_PROPERTY.putAll(prop);

		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");

		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");

		// POST_ID must be present, or concat throws NullPointerException.
		WORK_FILE_ID = POST_ID.concat("_real_one_").concat(Cal.getSerialDate());

		setTaskID(POST_ID);
		setName(POST_ID+"_CampBaseSpoolTask");

		SELECT_TARGET_LIST_QUERY = QUERY_SELECT_BASE_SEND_LIST;
		SELECT_DIVIDE_TARGET_LIST_QUERY = QUERY_SELECT_BASE_DIVIDE_SEND_LIST;

		// Of the tasks in this package, only the campaign tasks fill these two filter queries.
		UPDATE_MKT_N_FILTER = QUERY_UPDATE_MKT_N_FILTER;
		UPDATE_SCHD_FILTERED_TARGET = QUERY_UPDATE_SCHD_FILTERED_TARGET;

		UPDATE_TARGET_LIST_QUERY = null;
		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;

		// Set to true here, unlike AutoBaseSpoolTask.
		APPEND_TOTAL_SPOOL = true;

		INSTANCE_QUERY_CHECK_STOP_FLAG = QUERY_CHECK_STOP_FLAG;

		SPOOL_ANALYZER.setSendType("CAMP");
		SPOOL_ANALYZER.setNextSpoolGenerate("Y");
		SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE", Cal.getAddDayDate(1)));

		SPOOL_ANALYZER.setPostID(POST_ID);
		// Unlike the auto task, rowid, os and notiflag are not seeded here; addSpool sets them
		// only from each row.
		SPOOL_ANALYZER.setListTable(LIST_TABLE);

		SPOOL_ANALYZER.setStep(0);
	}

	@Override
	protected void addSpool(Properties prop) throws Exception {

		SPOOL_ANALYZER.setRowid(prop.getProperty("ROW_ID"));
		SPOOL_ANALYZER.setOs(prop.getProperty("OS"));
		SPOOL_ANALYZER.setNotiflag(prop.getProperty("NOTI_FLAG"));

		SPOOL_ANALYZER.setTokenID(prop.getProperty("TMS_M_TOKEN"));
		SPOOL_ANALYZER.setMemberID(prop.getProperty("TMS_M_ID"));
		SPOOL_ANALYZER.setMemberName(prop.getProperty("TMS_M_NAME"));

		// The mapping comes from the row's TOTAL_SPOOL_LINE column, and this method sets neither
		// the secure flag nor the additional value.
		SPOOL_ANALYZER.setMapping(prop.getProperty("TOTAL_SPOOL_LINE"));

		appendSpooler(SPOOL_ANALYZER.composeSingleRcptSend());
	}

	@Override
	protected void execute_Startup() throws Exception { }

	@Override
	protected void execute_Finish(boolean success) throws Exception {

		eMsStatement stmt = null;

		try {

			stmt = EMS_CONNECTION.createStatement();

			Properties prop = new Properties();
			// These values fill the ${POST_ID}, ${MSG_TYPE} and ${SPOOL_CONF} placeholders; a
			// missing key makes setProperty throw, and the catch below logs it.
			prop.setProperty("POST_ID", TASK_PROPERTY.getProperty("POST_ID"));
			prop.setProperty("MSG_TYPE", TASK_PROPERTY.getProperty("MSG_TYPE"));
			prop.setProperty("SPOOL_CONF", SpoolInfoManager.getSpoolInfo(TASK_PROPERTY.getProperty("POST_ID")).getSpoolInfoPath());

			TMP_STRING_BUFFER.setLength(0);
			StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_UPDATE_SPOOL_CONF, prop, "${", "}", true, false);

			stmt.executeUpdate(TMP_STRING_BUFFER.toString());
		} catch (Exception e) {
			// The error is logged and dropped, so execute_Finish returns normally and the
			// statement is still recycled.
			log.error(getName(), e);
			return ;
		} finally {
			EMS_CONNECTION.recycleStatement(stmt);
		}
	}
}
