/*
 * Builds the spool for an automatic ("AUTO") send from database rows: each row handed to addSpool
 * becomes one line composed by the shared spool analyzer. The SQL text is loaded once per class
 * from the COMMON query set. setTaskProperty must run before spooling, because it copies the task
 * properties into the inherited fields and the analyzer. makeSpoolInfo then records the delimiters
 * and default mappings and registers them with SpoolInfoManager. execute_Finish looks that entry
 * up by POST_ID and writes its path back through QUERY_UPDATE_SPOOL_CONF.
 */
package venus.spool.auto.task;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.eMsStatement;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

import venus.spool.auto.basic.BasicDefaultMappingGenerator;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.AbstractDbSpoolTask;

public class AutoBaseSpoolTask extends AbstractDbSpoolTask {

	private static final Logger log = LoggerFactory.getLogger(AutoBaseSpoolTask.class);

	public static List QUERY_UPDATE_STATE_START = null;
	public static List QUERY_UPDATE_STATE_END = null;
	public static List QUERY_UPDATE_STATE_INFO = null;

	public static String QUERY_SELECT_BASE_SEND_LIST = null;
	public static String QUERY_SELECT_BASE_DIVIDE_SEND_LIST = null;

	public static String QUERY_CHECK_STOP_FLAG = null;
	protected static String QUERY_UPDATE_SPOOL_CONF = null;

    static {
    	// Any exception while loading a query logs only its message and stops the whole process
    	// with exit status 1.
    	try {
			QUERY_UPDATE_STATE_START = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_START");
			QUERY_UPDATE_STATE_END = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_END");

			QUERY_CHECK_STOP_FLAG = SqlManager.getQuery("COMMON", "QUERY_CHECK_STOP_FLAG");
			QUERY_UPDATE_STATE_INFO = SqlManager.getMultiQuery("COMMON", "QUERY_UPDATE_STATE_INFO");

			QUERY_SELECT_BASE_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_SELECT_BASE_SEND_LIST");
			QUERY_SELECT_BASE_DIVIDE_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_SELECT_BASE_DIVIDE_SEND_LIST");
			QUERY_UPDATE_SPOOL_CONF = SqlManager.getQuery("COMMON", "QUERY_UPDATE_SPOOL_CONF");
		} catch (Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
    }

	/**
	 * Per-instance copies of the stop-flag and state-info queries, filled in by setTaskProperty.
	 */
	protected String INSTANCE_QUERY_CHECK_STOP_FLAG = null;
	protected List INSTANCE_QUERY_UPDATE_STATE_INFO = null;

	public AutoBaseSpoolTask() throws Exception {

	}

	@Override
	public void setTaskProperty(Properties prop) {

		// Merging keeps earlier keys, and values in prop win on a clash; a null prop leaves the
		// current properties untouched.
		if (TASK_PROPERTY == null) TASK_PROPERTY = new Properties();
		if (prop != null) TASK_PROPERTY.putAll(prop);

		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");

		rowid = TASK_PROPERTY.getProperty("ROW_ID");
		os = TASK_PROPERTY.getProperty("OS");
		notiflag = TASK_PROPERTY.getProperty("NOTI_FLAG");

		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");

		// POST_ID must be set, or concat throws NullPointerException; with POST_ID "P1" the id is
		// "P1_real_one_" followed by Cal.getSerialDate().
		WORK_FILE_ID = POST_ID.concat("_real_one_").concat(Cal.getSerialDate());

		setTaskID(POST_ID);
		setName(POST_ID+"_AutoBaseSpoolTask");

		SELECT_TARGET_LIST_QUERY = QUERY_SELECT_BASE_SEND_LIST;
		SELECT_DIVIDE_TARGET_LIST_QUERY = QUERY_SELECT_BASE_DIVIDE_SEND_LIST;

		UPDATE_TARGET_LIST_QUERY = null;
		INSTANCE_QUERY_UPDATE_STATE_INFO = QUERY_UPDATE_STATE_INFO;

		// Set to false here, while both campaign tasks set it to true.
		APPEND_TOTAL_SPOOL = false;

		INSTANCE_QUERY_CHECK_STOP_FLAG = QUERY_CHECK_STOP_FLAG;

		SPOOL_ANALYZER.setSendType("AUTO");
		SPOOL_ANALYZER.setNextSpoolGenerate("Y");
		// When QUE_CLOSE_DATE is absent, the limit date falls back to Cal.getAddDayDate(1),
		// computed at this call.
		SPOOL_ANALYZER.setLimitDate(TASK_PROPERTY.getProperty("QUE_CLOSE_DATE", Cal.getAddDayDate(1)));

		SPOOL_ANALYZER.setPostID(POST_ID);
		SPOOL_ANALYZER.setListTable(LIST_TABLE);
		// These task-level values only seed the analyzer; addSpool replaces rowid, os and notiflag
		// with each row's own values.
		SPOOL_ANALYZER.setRowid(rowid);
		SPOOL_ANALYZER.setOs(os);
		SPOOL_ANALYZER.setNotiflag(notiflag);

		SPOOL_ANALYZER.setStep(0);
	}

	@Override
	protected void addSpool(Properties prop) throws Exception {

		// Every value comes from the current row; a missing column is passed as null because
		// getProperty returns null.
		SPOOL_ANALYZER.setRowid(prop.getProperty("ROW_ID"));
		SPOOL_ANALYZER.setOs(prop.getProperty("OS"));
		SPOOL_ANALYZER.setNotiflag(prop.getProperty("NOTI_FLAG"));

		SPOOL_ANALYZER.setTokenID(prop.getProperty("TMS_M_TOKEN"));
		SPOOL_ANALYZER.setMemberID(prop.getProperty("TMS_M_ID"));
		SPOOL_ANALYZER.setMemberName(prop.getProperty("TMS_M_NAME"));
		SPOOL_ANALYZER.setSecureFlag(prop.getProperty("SECURE_FLAG"));

		SPOOL_ANALYZER.setAdditionalValue(prop.getProperty("ADDITIONAL_INFO"));
		SPOOL_ANALYZER.setMapping(prop.getProperty("MAPPING"));

		// The analyzer is one shared object, so the line is composed only after all of this row's
		// setters have run.
		appendSpooler(SPOOL_ANALYZER.composeSingleRcptSend());
	}

	@Override
	protected void makeSpoolInfo() throws Exception {

		mailSpoolInfo = new SpoolInfo();

		mailSpoolInfo.setID(TASK_PROPERTY.getProperty("POST_ID"));
		mailSpoolInfo.setSendState(TASK_PROPERTY.getProperty("SEND_STATE"));
		mailSpoolInfo.setMappingHeader(getMappingHeader());

		// The spool delimiter comes from the system setting spool.delimit and the serial delimiter
		// from SERIAL_DELIM; each defaults to "|".
		mailSpoolInfo.setSpoolDelimit(eMsSystem.getProperty("spool.delimit", "|"));
		String value = TASK_PROPERTY.getProperty("SERIAL_DELIM");
		mailSpoolInfo.setSerialDelimit( (value==null)?"|":value);
		mailSpoolInfo.setSpoolFilesInfo(SPOOL_FILE_LIST);

		// The default mappings are derived from the complete task properties, not from any single
		// row.
		BasicDefaultMappingGenerator __DEFAULT_MAPPING_GENERATOR__ = new BasicDefaultMappingGenerator();
		__DEFAULT_MAPPING_GENERATOR__.process(TASK_PROPERTY);

		mailSpoolInfo.setDefaultMapping(__DEFAULT_MAPPING_GENERATOR__.getMapOfDefaultMapping());
		mailSpoolInfo.setDefaultHashMapping(__DEFAULT_MAPPING_GENERATOR__.getMapOfDefaultHashMapping());

		// execute_Finish reads this entry back by POST_ID, so registration has to happen before it
		// runs.
		SpoolInfoManager.registSpoolInfo(mailSpoolInfo);
	}

	@Override
	protected void execute_Startup() throws Exception { }

	@Override
	protected void execute_Finish(boolean success) throws Exception {

		eMsStatement stmt = null;

		try {

			stmt = EMS_CONNECTION.createStatement();

			Properties prop = new Properties();
			// These values fill the ${WORKDAY}, ${SEQNO}, ${CHANNEL_TYPE} and ${SPOOL_CONF}
			// placeholders; a missing key makes setProperty throw, which the catch below handles.
			prop.setProperty("WORKDAY", TASK_PROPERTY.getProperty("WORKDAY"));
			prop.setProperty("SEQNO", TASK_PROPERTY.getProperty("SEQNO"));
			prop.setProperty("CHANNEL_TYPE", TASK_PROPERTY.getProperty("CHANNEL_TYPE"));
			prop.setProperty("SPOOL_CONF", SpoolInfoManager.getSpoolInfo(TASK_PROPERTY.getProperty("POST_ID")).getSpoolInfoPath());

			// TMP_STRING_BUFFER is a shared field, so it is cleared before the query text is built
			// into it.
			TMP_STRING_BUFFER.setLength(0);
			StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_UPDATE_SPOOL_CONF, prop, "${", "}", true, false);

			stmt.executeUpdate(TMP_STRING_BUFFER.toString());
		} catch (Exception e) {
			// Errors are logged and swallowed, so a failed update never propagates from
			// execute_Finish; the finally block still recycles the statement.
			log.error(getName(), e);
			return ;
		} finally {
			EMS_CONNECTION.recycleStatement(stmt);
		}
	}
}
