/*
 * Builds one spool file of personal resends per post. setTaskProperty merges the send properties
 * and picks the resend queries, and execute_initiate renames the work file and resets the
 * analyzer. makeSpoolFile reads every target table row first, then opens one spool file and passes
 * each row, stamped with the task's WORKDAY and SEQNO, to execute_ListLoad. addSpool writes one
 * single-recipient line per recipient, and the file is deleted if nothing was appended.
 * makeSpoolInfo records delimiters and the mapping header, and reuses the default mapping of the
 * SpoolInfo already stored under the same POST_ID.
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

import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.AbstractDbSpoolTask;

public class PersonalResendSpoolTask extends AbstractDbSpoolTask {

	private static final Logger log = LoggerFactory.getLogger(PersonalResendSpoolTask.class);	
	
	protected LinkedList TARGET_INFO_LIST = null;		// 개인재발송시에 전송해야하는 캠페인, 이메일 정보를 가지고 있음					
	
	// Query를 관리하는 변수.
	protected static String QUERY_SELECT_PERSONAL_RESEND_WORK_INFO		= null;				
	protected static String QUERY_UPDATE_LIST_STATE_QUERY				= null;
	protected static String QUERY_SELECT_LIST_LOAD_QUERY	 			= null;
	protected static String QUERY_SELECT_RESEND_TABLE_INFO 				= null;					 

	static {
		try {
			
			// A failure to load any of these queries ends the whole JVM with exit code 1, so the
			// task never runs with a null query.
			QUERY_SELECT_PERSONAL_RESEND_WORK_INFO	 = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_SELECT_PERSONAL_RESEND_WORK_INFO");
			QUERY_UPDATE_LIST_STATE_QUERY			 = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_UPDATE_LIST_STATE_QUERY");
			QUERY_SELECT_LIST_LOAD_QUERY			 = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_SELECT_LIST_LOAD_QUERY");
			QUERY_SELECT_RESEND_TABLE_INFO			 = SqlManager.getQuery("PERSONAL_RESEND", "QUERY_SELECT_RESEND_TABLE_INFO");
			
		} catch(Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
	}
	
	protected String instance_QUERY_TARGET_TABLE_INFO					= null;
	
	public PersonalResendSpoolTask() throws Exception {
		super(TYPE_REPEAT, 1L);
		// These are placeholder identities; setTaskProperty replaces both with values based on
		// POST_ID.
		setName("PersonalResendSpoolTask");
		setTaskID("PersonalResendSpoolTask");
		
		TARGET_INFO_LIST				= new LinkedList();
	}
	
	public static void init(Object init) throws Exception {
		
	}

	public void execute_initiate() throws Exception {
		super.execute_initiate();
		
		// Replaces the name from setTaskProperty when it runs after it; it keeps the POST_ID so
		// that each post's resend spool is its own file.
		WORK_FILE_ID = "personal_resend_".concat(POST_ID + "_").concat(Cal.getSerialDate());
		
		// Limits sending to the current day, overriding any limit set earlier.
		SPOOL_ANALYZER.setLimitDate(Cal.getDayDate());
		SPOOL_ANALYZER.setStep(0);		
	}
	
	public void setTaskProperty(java.util.Properties sendInfo) {
		if (TASK_PROPERTY == null) {
			TASK_PROPERTY = new Properties();
		}
		if (sendInfo != null) {
			TASK_PROPERTY.putAll(sendInfo);
		}
		
		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");
		LIST_TABLE = TASK_PROPERTY.getProperty("LIST_TABLE");
		
		// For example, POST_ID P1 gives P1_personal_resend_ followed by the Cal serial date; a
		// null POST_ID throws NullPointerException here.
		WORK_FILE_ID = POST_ID.concat("_personal_resend_").concat(Cal.getSerialDate());
		
		setTaskID(POST_ID);
		setName(POST_ID + "_PersonalResendSpoolTask");

		SELECT_TARGET_LIST_QUERY = QUERY_SELECT_LIST_LOAD_QUERY;
		UPDATE_TARGET_LIST_QUERY = QUERY_UPDATE_LIST_STATE_QUERY;	
		
		// Kept per instance so makeSpoolFile can find the resend tables to load from.
		instance_QUERY_TARGET_TABLE_INFO = QUERY_SELECT_RESEND_TABLE_INFO;
		
		SPOOL_ANALYZER.setSendType("AUTORESEND");
		SPOOL_ANALYZER.setNextSpoolGenerate("Y");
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
			
			// All table rows are read and the statement returned before the spool file is opened,
			// so no result set stays open while rows are loaded.
			__EMS_EXEC_STATEMENT__		= EMS_CONNECTION.createStatement();
			
			RS_TARGET_TABLE_INFO	= __EMS_EXEC_STATEMENT__.executeQuery(instance_QUERY_TARGET_TABLE_INFO);
			while (RS_TARGET_TABLE_INFO.next()) {
				
				// A fresh Properties per row keeps the WORKDAY and SEQNO values set later from
				// being shared between tables.
				prop				= new java.util.Properties();
				RS_TARGET_TABLE_INFO.putToMap(prop, false);
				
				TARGET_TABLE_LIST.addLast(prop);
				 
			}
		} catch(Exception e) {
			log.error("error", e);
			throw e;
		} finally {
			try {
				// Closing is guarded on its own, so a failure there cannot skip returning the
				// statement. This includes a null result set after createStatement or executeQuery
				// failed.
				RS_TARGET_TABLE_INFO.close();
			} catch (Exception e) {}
			EMS_CONNECTION.recycleStatement(__EMS_EXEC_STATEMENT__);
		}
		
		// 데이터를 처리할 파일을 만든다.
		String this_day						= Cal.getDayDate();
		// The day string names a subdirectory of the working directory, so each day's files land
		// in their own folder as WORK_FILE_ID plus .spool.
		String __SPOOL_FILE_NAME__		= FileElement.CheckSubDirectory(SPOOL_WORKING_DIRECTORY, this_day) + "/" + WORK_FILE_ID + ".spool";
		
		// Cleared so that files from an earlier run are not handed to makeSpoolInfo for this one.
		SPOOL_FILE_LIST.clear();
		
		// Reset before loading so the finally block can tell whether any line was written across
		// all tables.
		LIST_APPEND_FLAG			= false;
		

		try {
		
			openSpooler(__SPOOL_FILE_NAME__);						// 만들어진 파일을 얻는다.
						
			Iterator iter = TARGET_TABLE_LIST.iterator();	
			while(iter.hasNext()) {
				
				prop = (java.util.Properties)iter.next();
				// A missing WORKDAY or SEQNO makes getProperty return null, and
				// Properties.setProperty throws NullPointerException on a null value, so both keys
				// must be in the task properties.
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
			// This runs even after an exception, so a run that appended nothing leaves no spool
			// file behind.
			if (!LIST_APPEND_FLAG) {	
				deleteSpooler();
				if (log.isDebugEnabled()) {
					log.debug("NO APPEND LIST FILE");
				}
				
			}
				

		}
			
	}
    
 	protected void makeSpoolInfo() throws Exception {

		// 매핑 정보를 담을 객체를 생성
		mailSpoolInfo = new SpoolInfo();
		mailSpoolInfo.setID(POST_ID);
		
		mailSpoolInfo.setSendState("PERSONAL_RESEND");
		
		// Uses MAPPINGHEADER from the task when there is no header map, otherwise the map's entry
		// for this POST_ID; either way a missing value becomes map_.
		String mapheader = (MAPPING_HEADER_INFO == null) ? TASK_PROPERTY.getProperty("MAPPINGHEADER") :  MAPPING_HEADER_INFO.getProperty(POST_ID);
		if(mapheader == null)
			mapheader = "map_";

		mailSpoolInfo.setMappingHeader(mapheader == null ? getMappingHeader() : mapheader);
		mailSpoolInfo.setSpoolDelimit(eMsSystem.getProperty("spool.delimit", "|"));
		String value =  TASK_PROPERTY.getProperty("SERIAL_DELIM");
		mailSpoolInfo.setSerialDelimit(value == null ? "|" : value);
		mailSpoolInfo.setSpoolFilesInfo(SPOOL_FILE_LIST);
		// The default mappings come from the SpoolInfo already registered for this POST_ID, so
		// that entry must exist before a resend runs; the new info then replaces it.
		SpoolInfo oldSpInfo =SpoolInfoManager.getSpoolInfo(POST_ID);	

		mailSpoolInfo.setDefaultMapping(oldSpInfo.getDefaultMapping());
		mailSpoolInfo.setDefaultHashMapping(oldSpInfo.getDefaultHashMapping());
			
		SpoolInfoManager.putSpoolInfo(mailSpoolInfo, true);

		if(SPOOL_FILE_LIST != null && SPOOL_FILE_LIST.size() > 0) {
			mailSpoolInfo.setSpoolFilesInfo(SPOOL_FILE_LIST);
		}
		
	}
			
	
	/**
	 * Copies the recipient columns of one loaded row into the shared analyzer, overwriting the
	 * previous row's values, then appends one composed single-recipient line.
	 */
	protected void addSpool(Properties prop) throws Exception {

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
	 * Always returns false after logging, so this task never reports a stop request.
	 */
	protected boolean execute_StopCheck() {
		
		log.info("CHECK STOP SIGNAL");

		return false;
	}

	
}
