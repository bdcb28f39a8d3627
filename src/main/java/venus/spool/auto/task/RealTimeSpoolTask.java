/*
 * Builds a uniquely named spool file for real-time sends of one post. setTaskProperty records the
 * post, the row, OS and notification values and picks the real-time queries, and execute_initiate
 * renames the file with a millisecond serial. makeSpoolFile loads the target tables, opens the
 * spool file and passes each table, stamped with WORKDAY and SEQNO, to execute_ListLoad; it
 * deletes the file if nothing was appended. addSpool composes one single-recipient line per row.
 * makeSpoolInfo registers delimiters, the mapping header and default mappings that are generated
 * fresh from the task properties.
 */
package venus.spool.auto.task;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.io.FileElement;
import pluto.util.Cal;

import venus.spool.auto.basic.BasicDefaultMappingGenerator;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.AbstractDbSpoolTask;

public class RealTimeSpoolTask extends AbstractDbSpoolTask {
	
	private static final Logger log = LoggerFactory.getLogger(RealTimeSpoolTask.class);
	// query를 관리하는 변수.
	public static String QUERY_SELECT_REALTIME_SCHEDULE_INFO			= null;
	public static String QUERY_SELECT_LIST_LOAD_QUERY					= null;
	public static String QUERY_UPDATE_LIST_STATE_QUERY					= null;
	protected static String QUERY_SELECT_REALTIME_TABLE_INFO			= null;
	protected static String QUERY_SELECT_REALTIME_INPUT_SCHEDULE_INFO	= null;
	
	static {
		// Any query that fails to load stops the JVM with exit code 1.
		try {
			QUERY_SELECT_REALTIME_SCHEDULE_INFO			= SqlManager.getQuery("COMMON", "QUERY_SELECT_REALTIME_SCHEDULE_INFO");
			QUERY_SELECT_LIST_LOAD_QUERY				= SqlManager.getQuery("COMMON", "QUERY_SELECT_LIST_LOAD_QUERY");
			QUERY_UPDATE_LIST_STATE_QUERY				= SqlManager.getQuery("COMMON", "QUERY_UPDATE_LIST_STATE_QUERY");
			QUERY_SELECT_REALTIME_TABLE_INFO			= SqlManager.getQuery("COMMON", "QUERY_SELECT_REALTIME_TABLE_INFO");
			QUERY_SELECT_REALTIME_INPUT_SCHEDULE_INFO	= SqlManager.getQuery("COMMON", "QUERY_SELECT_REALTIME_INPUT_SCHEDULE_INFO");					

		} catch(Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
	}
	
	public RealTimeSpoolTask() throws Exception {
		super(TYPE_REPEAT, 1L);	
		// These are placeholder identities; setTaskProperty replaces them with values based on
		// POST_ID.
		setName("RealTimeSpoolTask");
		setTaskID("RealTimeSpoolTask");
	}
	
	protected String instance_QUERY_TARGET_TABLE_INFO = null;
	
	public static void init(Object init) throws Exception {
		
	}

	public void setTaskProperty(java.util.Properties send_info) {
		if (TASK_PROPERTY == null) {
			TASK_PROPERTY = new Properties();
		}
		if (send_info != null) {
			TASK_PROPERTY.putAll(send_info);
		}
		
		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		// These are task-level copies; addSpool reads the same keys again from each loaded row.
		rowid = TASK_PROPERTY.getProperty("ROW_ID");
		os = TASK_PROPERTY.getProperty("OS");
		notiflag = TASK_PROPERTY.getProperty("NOTI_FLAG");
		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");
		
		// spool file에이름을 유니크 하게 부여. 
		WORK_FILE_ID = POST_ID.concat("_real_one_").concat(Cal.getSerialDateMilli());
	
		
		// For example, POST_ID P1 gives task ID P1 and name P1_RealTimeSpoolTask.
		setTaskID(POST_ID);
		setName(POST_ID + "_RealTimeSpoolTask");

		SELECT_TARGET_LIST_QUERY = QUERY_SELECT_LIST_LOAD_QUERY;
		UPDATE_TARGET_LIST_QUERY = QUERY_UPDATE_LIST_STATE_QUERY;
		
		instance_QUERY_TARGET_TABLE_INFO = QUERY_SELECT_REALTIME_TABLE_INFO;
		
		SPOOL_ANALYZER.setSendType("AUTO");
		SPOOL_ANALYZER.setNextSpoolGenerate("Y");
		// Sending is limited to the current day.
		SPOOL_ANALYZER.setLimitDate(Cal.getDayDate());
		SPOOL_ANALYZER.setStep(0);
	}


	public void execute_initiate() throws Exception {
		// The base initiation runs first, so the name assigned after it replaces the one from
		// setTaskProperty; for example, P1 gives realtime_P1_ followed by the Cal millisecond
		// serial.
		super.execute_initiate();
		
		// spool file에이름을 유니크 하게 부여. 
		WORK_FILE_ID = "realtime_".concat(POST_ID + "_").concat(Cal.getSerialDateMilli());
		
		SPOOL_ANALYZER.setLimitDate(Cal.getDayDate());
		SPOOL_ANALYZER.setStep(0);
		
	}
	
	public void makeSpoolFile() throws Exception {
		
		eMsStatement __EMS_EXEC_STATEMENT__	= null;
		eMsResultSet   RS_TARGET_TABLE_INFO	= null;
		LinkedList	 TARGET_TABLE_LIST				= new LinkedList();
		
		java.util.Properties prop = null;

		/*
		 * DB에서 대상 테이블 정보를 얻어온다.
		 */
		if (log.isDebugEnabled()) {
			log.debug("CALL GET TARGET TABLE LIST SQL");
		}
		
		try {
			
			// The table list is read completely and the statement returned before any spool file
			// is opened.
			__EMS_EXEC_STATEMENT__		= EMS_CONNECTION.createStatement();
			
			RS_TARGET_TABLE_INFO	= __EMS_EXEC_STATEMENT__.executeQuery(instance_QUERY_TARGET_TABLE_INFO);
			while (RS_TARGET_TABLE_INFO.next()) {
				
				// Each row gets its own Properties object, so the WORKDAY and SEQNO set later stay
				// per table.
				prop				= new java.util.Properties();
				RS_TARGET_TABLE_INFO.putToMap(prop, false);
				
				
				TARGET_TABLE_LIST.addLast(prop);
				 
			}
		} catch(Exception e) {
			log.error("error", e);
			throw e;
		} finally {
			try {
				// Closing is guarded separately, so even a null result set left by a failed query
				// cannot stop the statement from being recycled.
				RS_TARGET_TABLE_INFO.close();
			} catch (Exception e) {}
			EMS_CONNECTION.recycleStatement(__EMS_EXEC_STATEMENT__);
		}
		
		// 데이터를 처리할 파일을 만든다.
		String this_day						= Cal.getDayDate();
		// The file goes into a subdirectory of the working directory named by the current day, as
		// WORK_FILE_ID plus .spool.
		String __SPOOL_FILE_NAME__		= FileElement.CheckSubDirectory(SPOOL_WORKING_DIRECTORY, this_day) + "/" + WORK_FILE_ID + ".spool";
		
		// Cleared so that makeSpoolInfo reports only the files of this run.
		SPOOL_FILE_LIST.clear();
		
		// Starts false; the finally block deletes the file if it is still false once all tables
		// are loaded.
		LIST_APPEND_FLAG			= false;
		
	
		try {
		
			openSpooler(__SPOOL_FILE_NAME__);						// 만들어진 파일을 얻는다.

			Iterator iter = TARGET_TABLE_LIST.iterator();	
			while(iter.hasNext()) {
				
				prop = (java.util.Properties)iter.next();
				// WORKDAY and SEQNO must exist in the task properties, since
				// Properties.setProperty throws NullPointerException when given the null that a
				// missing key returns.
				prop.setProperty("WORKDAY", TASK_PROPERTY.getProperty("WORKDAY"));
				prop.setProperty("SEQNO", TASK_PROPERTY.getProperty("SEQNO"));
				
				execute_ListLoad(prop);
			}
			
		} catch(Exception e) {
			log.error("error", e);
			throw e;
		} finally {
			// 스풀러를 종료한다.
			closeSpooler();							
			// This also runs after an exception, so an empty or failed run leaves no spool file.
			if (!LIST_APPEND_FLAG) {
				deleteSpooler();
				if (log.isDebugEnabled()) {
					log.debug(getName() + "NO APPEND LIST FILE");
				}
			}
		}
	}
	
	protected void makeSpoolInfo() throws Exception {
		// 매핑 정보를 담을 객체를 생성
		mailSpoolInfo = new SpoolInfo();
		mailSpoolInfo.setID(POST_ID);
		
		mailSpoolInfo.setSendState("REAL");
		
		// The header comes from MAPPINGHEADER when there is no header map, otherwise from the map
		// entry for this POST_ID; a missing value falls back to map_.
		String mapheader = (MAPPING_HEADER_INFO == null) ? TASK_PROPERTY.getProperty("MAPPINGHEADER") :  MAPPING_HEADER_INFO.getProperty(POST_ID);
		if(mapheader == null)
			mapheader = "map_";
		
		mailSpoolInfo.setMappingHeader(mapheader == null ? getMappingHeader() : mapheader);
		
		mailSpoolInfo.setSpoolDelimit(eMsSystem.getProperty("spool.delimit", "|"));
		
		// Without SERIAL_DELIM the serial delimiter is a pipe, the same default used for
		// spool.delimit.
		String value =  TASK_PROPERTY.getProperty("SERIAL_DELIM");
		
		mailSpoolInfo.setSerialDelimit(value == null ? "|" : value);
		mailSpoolInfo.setSpoolFilesInfo(SPOOL_FILE_LIST);
		
		// Default mappings are built from this task's own properties rather than copied from a
		// stored SpoolInfo, so no earlier registration is required.
		BasicDefaultMappingGenerator __DEFAULT_MAPPING_GENERATOR__	= new BasicDefaultMappingGenerator();
		__DEFAULT_MAPPING_GENERATOR__.process(TASK_PROPERTY);
 
		mailSpoolInfo.setDefaultMapping(__DEFAULT_MAPPING_GENERATOR__.getMapOfDefaultMapping());
		mailSpoolInfo.setDefaultHashMapping(__DEFAULT_MAPPING_GENERATOR__.getMapOfDefaultHashMapping());
		SpoolInfoManager.registSpoolInfo(mailSpoolInfo);
		
	}

	/**
	 * Row values are used for ROW_ID, OS and NOTI_FLAG, so each recipient line carries its own
	 * row's values rather than the task-level ones.
	 */
	protected void addSpool(Properties prop) throws Exception {
		
		SPOOL_ANALYZER.setRowid(prop.getProperty("ROW_ID"));
		SPOOL_ANALYZER.setOs(prop.getProperty("OS"));
		SPOOL_ANALYZER.setNotiflag(prop.getProperty("NOTI_FLAG"));
		SPOOL_ANALYZER.setPostID(prop.getProperty("POST_ID"));
		SPOOL_ANALYZER.setListTable(prop.getProperty("LIST_TABLE"));
		SPOOL_ANALYZER.setTokenID(prop.getProperty("TMS_M_TOKEN"));
		SPOOL_ANALYZER.setMemberID(prop.getProperty("TMS_M_ID"));
		SPOOL_ANALYZER.setMemberName(prop.getProperty("TMS_M_NAME"));
		SPOOL_ANALYZER.setSecureFlag(prop.getProperty("SECURE_FLAG"));
		SPOOL_ANALYZER.setAdditionalValue(prop.getProperty("ADDITIONAL_INFO"));
		SPOOL_ANALYZER.setMapping(prop.getProperty("MAPPING"));
		
		appendSpooler(SPOOL_ANALYZER.composeSingleRcptSend());		
	}

	protected void processSyntaxErrorSpool(String __FILE_PREFIX__) throws Exception {
	}
	
	/**
	 * Always returns false after logging, so a stop signal is never reported.
	 */
	protected boolean execute_StopCheck() {
		
		log.info("CHECK STOP SIGNAL");

		return false;
	}
}
