/*
 * Reads Kakao send results and rolls them up into schedule summaries as a scheduled Task. execute
 * opens a source connection and, when use.other.db is true, a second connection built from the
 * kakao.db.* properties. execute_main reads the list tables to process and calls updateProcess
 * once for each table name. updateProcess reads that table's result rows using the MIN_ID and
 * MAX_ID task properties, passes AUTO-channel rows to a KakaoAutoUpdator, and counts them per
 * POST_ID; schdSummary then writes one summary update per POST_ID. The work is left uncommitted
 * until releaseResource commits it and returns the statements and connections to the pool.
 */
package jupiter.mass.log.updator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.lang.Tracer;
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

public class KakaoUpdator extends Task {

	private static final Logger log = LoggerFactory.getLogger(KakaoUpdator.class);	
	private static final String _USE_OTHER_DB_ = "use.other.db";
	private static final String _MASS_ = "MASS";
	private static final String _AUTO_ = "AUTO";
	
	/**
	 * SQL templates are loaded from SqlManager once per class in the static block, and their
	 * ${...} placeholders are filled on each call.
	 */
	private static String QUERY_SELECT_TARGET_KAKAO_LIST_TABLE = null;
	private static String QUERY_TARGET_KAKAO_RESULT_QUERY = null;
	private static String QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = null;
	private static String QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO = null;
	

	private String threadId = null;
	
	// 스케줄 정보 요약
	private Map<String, ScheduleTblBean> campSummary = new HashMap<String, ScheduleTblBean>();
	private Map<String, ScheduleTblBean> autoSummary = new HashMap<String, ScheduleTblBean>();
	
	// connection
	private eMsConnection SOURCE_CONNECTION = null;
	/**
	 * This connection is opened only when isUseOtherDb is true and stays null otherwise, so
	 * updateProcess and releaseResource both null-check it.
	 */
	private eMsConnection moduleConnection = null;
	
	// query
	private eMsStatement MODULE_KAKAO_SELECT_STMT = null;
	/**
	 * TMS_KAKAO_SELECT_STMT reads the list tables and BASIC_KAKAO_UPDATE_STMT writes the
	 * summaries, and both always live on SOURCE_CONNECTION.
	 */
	private eMsStatement TMS_KAKAO_SELECT_STMT = null;
	private eMsStatement BASIC_KAKAO_UPDATE_STMT = null;
	private boolean isUseOtherDb = false;
	/**
	 * The field is static, so every instance connects to the same separate database described by
	 * the kakao.db.* properties.
	 */
	private static ConnectInfo moduleConnectionInformation = new ConnectInfo();
	
	static{
		QUERY_TARGET_KAKAO_RESULT_QUERY = SqlManager.getQuery("COMMON_UPDATE", "QUERY_TARGET_KAKAO_RESULT_QUERY");
		QUERY_SELECT_TARGET_KAKAO_LIST_TABLE = SqlManager.getQuery("COMMON_UPDATE", "QUERY_SELECT_TARGET_KAKAO_LIST_TABLE");
		QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = SqlManager.getQuery("MASS_UPDATE", "QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY");
		QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO = SqlManager.getQuery("AUTO_UPDATE", "QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO");
		
		
		// 별도 디비 정보 셋팅
		moduleConnectionInformation.setDRIVER(eMsSystem.getProperty("kakao.db.driver"));
		moduleConnectionInformation.setDB_URL(eMsSystem.getProperty("kakao.db.url"));
		moduleConnectionInformation.setDB_UID(eMsSystem.getProperty("kakao.db.id"));
		moduleConnectionInformation.setDB_PASS(eMsSystem.getProperty("kakao.db.pass"));
		moduleConnectionInformation.setDB_INIT_QUERY(eMsSystem.getProperty("kakao.db.init"));
		moduleConnectionInformation.setDB_BASE_CHARSET(eMsSystem.getProperty("kakao.db.base.charset"));
		moduleConnectionInformation.setDB_OUT_CHARSET(eMsSystem.getProperty("kakao.db.out.charset"));
		moduleConnectionInformation.setDB_IN_CHARSET(eMsSystem.getProperty("kakao.db.in.charset"));
		
	}
	
	public void setTaskProperty(Properties prop){
		this.TASK_PROPERTY = prop;
		setName("KakaoUpdator");
		setTaskID("KakaoUpdator_"+ TASK_PROPERTY.getProperty("THREAD_ID"));
		
		this.threadId = TASK_PROPERTY.getProperty("THREAD_ID");
		// Boolean.parseBoolean gives false for a missing value or any text other than "true" in
		// any case, so the separate database must be turned on explicitly.
		this.isUseOtherDb = Boolean.parseBoolean(TASK_PROPERTY.getProperty(_USE_OTHER_DB_));
	}
	
	public void execute(){
		log.debug("{}_{} CALL KakaoUpdator===> execute()",this.getName(), this.threadId);
		
		// Any Throwable from init or main is logged and swallowed, so the scheduler sees a normal
		// return, while the finally still recycles the statements and commits.
		try{
			execute_init();
			execute_main();
		}catch(Throwable thw){
			log.error("KakaoUpdator CALL execute() ERROR", thw);
			thw.printStackTrace();
			return ;
		}finally{
			releaseResource();
		}
	}
	
	protected String getMonthListTableName(String month, String type)
	{
		// A one-digit month is padded to two digits: month "3" with type AUTO gives
		// TMS_AUTO_SEND_LIST_03, and any type other than AUTO gives the CAMP table.
		month = month.length() == 1 ? ("0" + month) : month;
		if(type.equals(_AUTO_)){
			return "TMS_AUTO_SEND_LIST_" + month;
		}else{
			return "TMS_CAMP_SEND_LIST_" + month;
		}
	}
	
	

	protected void execute_init() throws Throwable {
		log.debug("{}_{} CALL KakaoUpdator===> execute_init()", this.getName(), this.threadId);
		
		// If either getConnection call throws, execute skips to releaseResource, which null-checks
		// each connection and statement before returning it.
		SOURCE_CONNECTION = ConnectionPool.getConnection();
		if(isUseOtherDb){
			moduleConnection = ConnectionPool.getConnection(moduleConnectionInformation);
		}
		
		this.TMS_KAKAO_SELECT_STMT = SOURCE_CONNECTION.createStatement();
		this.BASIC_KAKAO_UPDATE_STMT = SOURCE_CONNECTION.createStatement();

		// The result query runs on the separate database when it is enabled and on the source
		// connection otherwise, and releaseResource must recycle the statement on that same
		// connection.
		if(isUseOtherDb){
			MODULE_KAKAO_SELECT_STMT = moduleConnection.createStatement();	
		}else{
			MODULE_KAKAO_SELECT_STMT = SOURCE_CONNECTION.createStatement();
		}
	}
	
	
	/**
	 *  모듈 리소스 반환
	 */
	protected void releaseResource() {
		log.debug("{}_{} CALL KAKAOUpdator===> releaseResource()"
				, this.getName(), this.threadId);
		
		if(SOURCE_CONNECTION != null) {

			if(TMS_KAKAO_SELECT_STMT != null) {
				SOURCE_CONNECTION.recycleStatement(TMS_KAKAO_SELECT_STMT);
			}
			if(BASIC_KAKAO_UPDATE_STMT != null){
				SOURCE_CONNECTION.recycleStatement(BASIC_KAKAO_UPDATE_STMT);
			}
			// MODULE_KAKAO_SELECT_STMT belongs to SOURCE_CONNECTION only when the database is
			// shared; with a separate database it is recycled further down on moduleConnection.
			if(isUseOtherDb == false){
				if(MODULE_KAKAO_SELECT_STMT != null){
					SOURCE_CONNECTION.recycleStatement(MODULE_KAKAO_SELECT_STMT);
				}				
			}
			// Both updateProcess and KakaoAutoUpdator leave auto-commit off, so the pending work
			// of the whole run is committed here. Errors are logged and recycle() still runs.
			try{
				SOURCE_CONNECTION.commit();
				SOURCE_CONNECTION.setAutoCommit(true);
			}catch(Exception e){
				log.error("KAKAOUpdator commit error", e);
			}
			
			// Recycled after the commit attempt, even when the commit fails.
			SOURCE_CONNECTION.recycle();
			
		}
		if(moduleConnection != null){
			if(isUseOtherDb){
				if(MODULE_KAKAO_SELECT_STMT != null){
					moduleConnection.recycleStatement(MODULE_KAKAO_SELECT_STMT);
				}				
			}
			try{
				moduleConnection.commit();
				moduleConnection.setAutoCommit(true);
			}catch(Exception e){
				log.error("KAKAOUpdator module commit error", e);
			}
			moduleConnection.recycle();
		}
	}


	protected void execute_main() throws Throwable {
		log.debug("{}_{} CALL KAKAOUpdator===> execute_main()",this.getName(), this.threadId);
		
		Properties tValue = new Properties();
		eMsResultSet kakaoListTableResult = null;
		try{
			// Each row names one or two list tables, in LIST_TABLE1 and LIST_TABLE2.
			kakaoListTableResult = TMS_KAKAO_SELECT_STMT.executeQuery(QUERY_SELECT_TARGET_KAKAO_LIST_TABLE);
			while(kakaoListTableResult.next()) {
				String listTable1 = kakaoListTableResult.getString("LIST_TABLE1");
				String listTable2 = kakaoListTableResult.getString("LIST_TABLE2");
				// When both columns match, one LIST_TABLE key holds the name and later rows
				// overwrite it. Otherwise every column of the row goes into tValue, and each value
				// is later treated as a table name; a null column is left out.
				if(listTable1 != null && listTable1.equals(listTable2)){
					tValue.setProperty("LIST_TABLE", listTable1);
				}else{
					kakaoListTableResult.putToMap(tValue, false);
				}
			}
				
			
			// Iteration follows the hash order of Properties rather than query order, and a name
			// stored under two keys is processed once for each key. updateProcess catches its own
			// errors, so one failing table does not stop the others.
			Iterator iter = tValue.values().iterator();
			while (iter.hasNext()) {
				String kakaoListTable = iter.next().toString();
				if(kakaoListTable ==null || "".equals(kakaoListTable)){
					log.debug("{}_{}, TARGET TABLE is null.. Query: {}", getName(), threadId, QUERY_SELECT_TARGET_KAKAO_LIST_TABLE);
				}else{
					updateProcess(kakaoListTable);
				}
			}
			
		}catch(Exception e){
			
			// The error is logged and not rethrown, so execute still reaches releaseResource and
			// commits whatever work is pending.
			log.error("KAKAOUpdator execute_main()...",e);
			
		}finally{
			if(kakaoListTableResult !=null){
				kakaoListTableResult.close();
			}
		}
	
	}

	/**
	 * Processes one list table: it reads the result rows, applies the AUTO rows, and writes the
	 * per-POST_ID summaries, rolling back on any error.
	 */
	public void updateProcess(String list_table){
		
		Properties kakaoSendResultValue = new Properties();
		String maxId = "";
		String minId = "";
		
		eMsResultSet moduleKakaoResult = null;
		KakaoAutoUpdator autoUpdator = new KakaoAutoUpdator();
		
		try{
			// Auto-commit is turned off so that an error can roll back this table's updates and
			// summaries; the commit happens only in releaseResource.
			SOURCE_CONNECTION.setAutoCommit(false);
			if(moduleConnection != null){
				moduleConnection.setAutoCommit(false);
			}
			
			// A new KakaoAutoUpdator is created for each table and released in the finally.
			autoUpdator.init(isUseOtherDb);

			maxId = TASK_PROPERTY.getProperty("MAX_ID");
			minId = TASK_PROPERTY.getProperty("MIN_ID");
	
			
			kakaoSendResultValue.setProperty("LIST_TABLE", list_table);
			
			kakaoSendResultValue.setProperty("MAX_ID", maxId);
			kakaoSendResultValue.setProperty("MIN_ID", minId);
			
			log.debug("{}_{} update_process query setting property... {} ", this.getName(), this.threadId, kakaoSendResultValue);	
			
			// The template's ${LIST_TABLE}, ${MAX_ID} and ${MIN_ID} placeholders are filled from
			// kakaoSendResultValue.
			moduleKakaoResult = MODULE_KAKAO_SELECT_STMT.executeQuery(QUERY_TARGET_KAKAO_RESULT_QUERY, kakaoSendResultValue, "${", "}");
			
			while(moduleKakaoResult.next()){
				Properties resultProp = new Properties();
				moduleKakaoResult.putToMap(resultProp, false);
				log.debug("Update Kakao Result Set is {}", resultProp);
				
				// A row with no CHANNEL_TYPE counts as AUTO, and rows of any other channel are
				// read but skipped.
				String channelType = resultProp.getProperty("CHANNEL_TYPE", _AUTO_);

				if(channelType.equals(_AUTO_)){
					String postId = resultProp.getProperty("POST_ID","").trim();
					String workday = resultProp.getProperty("WORKDAY","").trim();
					String seqno = resultProp.getProperty("SEQNO","").trim();
					
					// 필수 값이 없을 경우 처리하지 않는다.
					if("".equals(postId) || "".equals(workday) || "".equals(seqno)){
						log.debug("Data is invalid skip... POST_ID: {}, WORKDAY: {}, SEQNO: {}",postId, workday, seqno);
						continue;
					}

					autoUpdator.update(resultProp);
					
					// Summaries are keyed by POST_ID. The maps are cleared after each table.
					ScheduleTblBean autoBean = autoSummary.get(postId);
					if(autoBean == null){
						autoBean = new ScheduleTblBean(postId);
						autoSummary.put(postId, autoBean);
					}
					// A non-numeric FAIL_CNT throws NumberFormatException, which rolls back and
					// ends this table. Counting is per row: three rows for one POST_ID with
					// FAIL_CNT 0, 2 and 0 give three addPush calls and one addFailCnt.
					int failCnt = Integer.parseInt(resultProp.getProperty("FAIL_CNT","0"));
					if(failCnt >0){
						autoBean.addFailCnt();
						autoBean.addErrorCnt(resultProp.getProperty("ERROR_CODE",""));
					}
					autoBean.addPush();
				}
			}
			
			if(campSummary.size() >0 ){
				schdSummary(_MASS_, campSummary);
			}
			
			// Summaries are written on the source connection before the next table is read, as
			// part of the same uncommitted work.
			if(autoSummary.size() >0){
				schdSummary(_AUTO_, autoSummary);
			}
			
		}catch(Exception e){
			try {
				// Rollback discards the uncommitted work on the connection, and a failing rollback
				// is ignored so that the original error still gets logged.
				SOURCE_CONNECTION.rollback();
			}catch(Exception ignore){
			}
			if(moduleConnection != null){
				try {
					moduleConnection.rollback();
				}catch(Exception ignore){
				}	
			}
			log.error("KAKAOUpdator execute_main()...",e);
			
		}finally{
	
			if(moduleKakaoResult !=null){
				moduleKakaoResult.close();
			}
			autoUpdator.release();
			// Clearing the maps here keeps one table's counts out of the next table's summaries,
			// even after an error.
			campSummary.clear();
			autoSummary.clear();
		}
			
	}
	
	private void schdSummary(String type ,Map<String, ScheduleTblBean> schdMap ){
		StringBuffer buff = new StringBuffer(512);
		try{
			Iterator<Map.Entry<String, ScheduleTblBean>> iterTarget = schdMap.entrySet().iterator();
			while (iterTarget.hasNext()) {
				// The buffer is reused, so it is reset before each entry's query is built.
				buff.setLength(0);
				Map.Entry<String, ScheduleTblBean> target = iterTarget.next();

				ScheduleTblBean stBean = target.getValue();
			
				log.debug("{}_{} summary stBean data: {}", this.getName(), this.threadId, stBean.toString());
				
				String targetQuery;
				if(type.equals(_AUTO_)){
					targetQuery = QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO;
				}else{
					targetQuery = QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY;
					
				}
				
				// Fills the template's ${...} placeholders with the bean's values for this type.
				StringConvertUtil.ConvertString(buff, targetQuery, stBean.getElement(type), "${", "}", true, false);
				// An update that affects no row is only logged at debug level.
				if(this.BASIC_KAKAO_UPDATE_STMT.executeUpdate(buff.toString()) < 1){
					log.debug("{}_{} schedule summary fail: {}", this.getName(), this.threadId, stBean.getName());
				}
			}
		}catch(Exception e){
			// The catch sits outside the loop, so one failed update skips the remaining entries,
			// and the error never reaches the rollback in updateProcess.
			log.error("ERROR schdSummary... ", e);
		}
	}
	
	
	protected String ppsParseSQL(String source, String mapping, String value, String start, String end){
		// Builds the placeholder from start, mapping and end. For example, source "a=${ID}" with
		// mapping "ID", value "5", start "${" and end "}" gives "a=5". A null value makes
		// replace_target return null.
		if(mapping == null || source == null) return source;
		return replace_target(source, start + mapping + end, value);
	}
	
	public static String replace_target(String target, String from, String to)
	{
		if(target == null || from == null || to == null)
			return null;
		// The search resumes after the inserted text, so a replacement that contains from is not
		// replaced again: "x-x" with from "x" and to "yx" gives "yx-yx".
		int index = 0;
		int idx;
		while ((idx = target.indexOf(from, index)) != -1)
		{
			target = target.substring(0, idx) + to + target.substring(idx + from.length());
			index = idx + to.length();
		}
		return target;
	}

	
	public void release_Resource() {
		

	}
	@Override
	public void execute_initiate() throws Exception {
		// The task name is tagged with the serial date from Cal.getSerialDate().
		setName("KAKAOUpdator_at_".concat(Cal.getSerialDate()));
		
	}
	@Override
	public void execute_initiateError(Throwable thw) {
		// Init failures are reported through Tracer rather than the slf4j logger.
		Tracer.error("KAKAOUpdator", "init error", thw);
		
	}
}
