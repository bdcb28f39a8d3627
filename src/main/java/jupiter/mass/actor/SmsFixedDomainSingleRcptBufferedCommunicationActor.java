/*
 * Takes recipient entries from the inner buffer, splits each into parsed records, and inserts one
 * row per record through a single prepared SMS insert statement, logging success or failure for
 * each recipient. Static settings choose whether the phone number is decrypted, which insert query
 * is used (keyed by the upper-cased SMS module name) and whether a separate database is used.
 * work() holds one connection and one statement for its whole loop and commits once per popped
 * entry. setMapping fills the instance map memberHash from the recipient array and the post's
 * schedule properties, and work() clears it after every insert.
 */
package jupiter.mass.actor;

import com.humuson.tms.constrants.CommonType;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectInfo;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.secure.crypto.CryptoUtil;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

/**
 * 데이터 처리를 담당한다.
 * <p>
 * 내부 버퍼에서 팝업한 수신자 정보를 대상으로 DB처리를 담당한다.
 * 수신자별로 SMS 발송 테이블에 Insert하는 SMS 처리 방식
 *
 */

public class SmsFixedDomainSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor {

	private final static Logger log = LoggerFactory.getLogger(SmsFixedDomainSingleRcptBufferedCommunicationActor.class);
	
	/**
	 * Parameter names put into memberHash, which is passed to the insert statement prepared with
	 * ${ and } delimiters.
	 */
	private final static String SEND_TYPE = "SEND_TYPE"; //발송유형
	private final static String POST_ID = "POST_ID"; // 캠페인 ID
	private final static String TO_NUMBER = "TO_NUMBER"; // 수신자 번호
	private final static String FROM_NUMBER = "FROM_NUMBER"; // 발신자 번호

	/**
	 * When encYn is "Y" the number is read from index 11 and decrypted, with encKey passed only
	 * when it is not empty; any other value uses index 3 as is.
	 */
	private static String encYn = null;
	private static String encKey = null;
	private static String smsModuleName = null;
	private static boolean smsDbUse = false;
	
	private String errorMessage = null;
	
	private Map<String, String> memberHash = null;
	
	public static String queryInsertSmsSend = null;
	
	/**
	 * Static, so it is shared by every instance; it is raised once per work() call and only
	 * appears in debug logs.
	 */
	private static int th_cnt = 0;
	
	private static ConnectInfo moduleConnectionInfo = null;

	static {		
		encYn = eMsSystem.getProperty("member.info.encrypt.yn", "N");
		encKey = eMsSystem.getProperty("member.info.encrypt.key", "");

		smsModuleName = eMsSystem.getProperty("sms.module.name", "infobank");
		smsDbUse = Boolean.parseBoolean(eMsSystem.getProperty("sms.db.use", "false"));
		
		// The query group is the upper-cased module name, e.g. the default "infobank" looks up
		// group "INFOBANK".
		queryInsertSmsSend = SqlManager.getQuery(smsModuleName.toUpperCase(), "QUERY_INSERT_SMS_SEND");
		
		// When sms.db.use is false, moduleConnectionInfo stays null and work() takes a connection
		// from the default pool.
		if(smsDbUse) {
			moduleConnectionInfo = new ConnectInfo();	
			moduleConnectionInfo.setDRIVER(eMsSystem.getProperty("sms.db.driver"));
			moduleConnectionInfo.setDB_URL(eMsSystem.getProperty("sms.db.url"));
			moduleConnectionInfo.setDB_UID(eMsSystem.getProperty("sms.db.id"));
			moduleConnectionInfo.setDB_PASS(eMsSystem.getProperty("sms.db.pass"));
			moduleConnectionInfo.setDB_INIT_QUERY(eMsSystem.getProperty("sms.db.init"));
			moduleConnectionInfo.setDB_BASE_CHARSET(eMsSystem.getProperty("sms.db.base.charset"));
			moduleConnectionInfo.setDB_OUT_CHARSET(eMsSystem.getProperty("sms.db.out.charset"));
			moduleConnectionInfo.setDB_IN_CHARSET(eMsSystem.getProperty("sms.db.in.charset"));
		}
	}
	
	public SmsFixedDomainSingleRcptBufferedCommunicationActor() throws Exception {
		
		// A Hashtable refuses null values, so a null element from the recipient array makes
		// setMapping throw, and work() records that recipient as an error.
		this.memberHash = new Hashtable<String, String>(); 
		
	} // end constructor

	/**
	 * 메시지 발송 작업을 시작한다.
	 * <ul>
	 * <li>해당 회원에 대한 메시지 발송 정보를 구한다.</li>
	 * <li>SMS 발송 테이블에 Insert하고 그 결과를 기록한다.</li>
	 * </ul>
	 */
	@Override
	protected void work() throws Exception {

		th_cnt += 1;
		
		eMsConnection emsConnection = null;
		eMsPreparedStatement pstmt = null;
		
		try {
			if (smsDbUse) {
				emsConnection = ConnectionPool.getConnection(moduleConnectionInfo);
			} else {
				emsConnection = ConnectionPool.getConnection();
			}
			// Prepared once and reused for every record of every popped entry.
			pstmt = emsConnection.prepareStatement(queryInsertSmsSend, "${", "}");

			CURR_STEP = -1;

			while (true) {
				// An entry already held in RCPT_TO is processed before any new pop; otherwise one
				// is taken without waiting, and an empty buffer ends work().
				if (RCPT_TO == null) {
					RCPT_TO = INNER_BUFFERED_BIN.popupNoWait();
				}

				if (RCPT_TO == null)
					return;

				if (log.isDebugEnabled())
					log("pop up:" + RCPT_TO.toString());

				//수신자 정보 분리
				if (splitRcptInfo() == null) {
					if (log.isDebugEnabled()) {
						log("split fail continue");
					}
					// An entry that cannot be split gets no result log here and the loop moves to
					// the next pop.
					continue;
				}

				log.debug("SMS 1TO1 - START : [th_cnt]: {} / [size]: {}", th_cnt, PARSED_RCPT_INFO.size());
				
				int i = 0;
				try {
					// Auto-commit is off per popped entry, so all inserts for its parsed records
					// are committed together in the finally below.
					emsConnection.setAutoCommit(false);
					long time = System.currentTimeMillis();
					
					while (PARSED_RCPT_INFO.size() > 0) {
						log.debug("[cnt]: {}", i++);
						Object nextSpool = PARSED_RCPT_INFO.removeFirst();

						//수신자 정보 파싱
						if (!parseRcptInfo(nextSpool)) {
							if (log.isDebugEnabled()) {
								log("parseRcptInfo fail continue");
							}

							// Records that fail to parse are dropped without a result log.
							continue;
						}

						//connection_delay가 설정되어 있으면 여기서 sleep
						if (connection_delay > 0) {
							try {
								Thread.sleep(connection_delay);

							} catch (Exception _ignored) {
								//무시함
							}
						}

						//발송 시작
						start_process(RCPT_ARRAY);

						try {
							//쿼리 파라미터 매핑데이터 얻어오기
							setMapping(RCPT_ARRAY);
							
							log.debug("MEMBER HASH: {}", memberHash);
							
							// An update count above zero is logged as success; a count of zero is
							// logged as an error with a fixed message.
							if (pstmt.executeUpdate(memberHash) > 0) {
								success_process(RCPT_ARRAY);
							} else {
								errorMessage = "SMS QUE INSERT CNT IS 0";
								error_process(RCPT_ARRAY);
							}
							
						} catch (Exception e) {
							// Catching per record means one failed insert neither stops the loop
							// nor rolls back the other records of the entry.
							errorMessage = e.toString();
							error_process(RCPT_ARRAY);
							log.error("SMS INSERT ERROR", e);
						} finally {
							// Clearing here removes this recipient's values, including partial
							// entries left when setMapping throws, before the next record is
							// mapped.
							memberHash.clear();
						}
					}
					log.debug("SMS 1TO1 - END : [th_cnt]: {} / [size]: {} / [loop_time]: {}", th_cnt, PARSED_RCPT_INFO.size(), (System.currentTimeMillis() - time) + "ms");
				} catch (Exception e) {
					// Reached only by exceptions outside the per-record try, such as from
					// setAutoCommit or parseRcptInfo; the finally still commits afterwards.
					emsConnection.rollback();
					log.error("SMS 1TO1 - ROLLBACK!!! SMS 등록 오류", e);
				} finally {
					// The commit runs on both the normal and the rollback path, and auto-commit is
					// restored before the next popped entry.
					if (emsConnection != null) {
						log.debug("SMS 1TO1 - COMMIT TRUE : [th_cnt]: {} / [size]: {}", th_cnt, PARSED_RCPT_INFO.size());
						emsConnection.commit();
						emsConnection.setAutoCommit(true);
					}
				}
			} // end while
		} finally {
			// The statement is closed and the connection destroyed on every exit, including the
			// return when the buffer is empty.
			if (pstmt != null) {
				pstmt.close();
			}
			if (emsConnection != null) {
				emsConnection.destroy();
			}
		}
	} // end work()

	/**
	 * 성공 처리함
	 * <p>
	 * 성공된 사항에 대한 결과처리를 한다.
	 *
	 * @param _AGENT_ARRAY_ String[]
	 */
	@Override
	protected void success_process(String[] _AGENT_ARRAY_) {

		String return_code = "10";
		String return_text = "250 SMS Message accepted for send";
		// Success is logged with type "54", code "10" and level 2.
		resultLog(_AGENT_ARRAY_, "54", return_code, return_text, (short) 2);

	} // end success_process

	/**
	 * 실패 처리함
	 * <p>
	 * 실패된 사항에 대한 결과처리를 한다.
	 *
	 * @param _AGENT_ARRAY_ String[]
	 */
	@Override
	protected void error_process(String[] _AGENT_ARRAY_) {

		// Code and log level come from sendState; the text carries errorMessage, which work() sets
		// just before calling this.
		String return_code = this.sendState.getRETURN_CODE();
		String return_text = "SMS fail " + errorMessage;
		short resultLevel = this.sendState.getLogLevel();
		resultLog(_AGENT_ARRAY_, "55", return_code, return_text, resultLevel);

	} // end error_process
	
	/**
	 * Builds the insert parameters from the recipient array: 0 send type, 1 post id, 2 member id,
	 * 3 plain number, 4 content, 10 list table, 11 encrypted number, 12 row id. On any exception
	 * it logs the error and throws it; memberHash may already hold some entries at that point.
	 */
	public Map<String, String> setMapping(String array[]) throws Exception {
		
		String sendType = null;	    
		String postId = null;
		String memberId = null;
		String toNumber = null;
		String content = null;
		String listTable = null;
		String rowId = null;
		
		try {

			sendType = array[0];
			postId = array[1];
			memberId = array[2];
			content = array[4];
			listTable = array[10];
			rowId = array[12];
		
		if (encYn.equals("Y")) {
			toNumber = array[11];
			if (encKey.equals("")) {
			    memberHash.put(TO_NUMBER, CryptoUtil.decrypt(toNumber, "TELNO_ENCR"));
			} else {
			    memberHash.put(TO_NUMBER, CryptoUtil.decrypt(toNumber, "TELNO_ENCR", encKey));
			}
		} else {
			toNumber = array[3];
			memberHash.put(TO_NUMBER, toNumber);
		}
		
		memberHash.put(POST_ID, postId);
		memberHash.put("MEMBER_ID", memberId);
		memberHash.put("CONTENT", content);
		memberHash.put("LIST_TABLE", listTable);
		memberHash.put("ROW_ID", rowId);
		
		ContentInfo sendContentInfo = ContentInfoManager.getContentInfo(postId); 
		Properties scheduleInfoProp = sendContentInfo.getScheduleInfo();

		// SEND_STATE TEST or WFTEST gives the test type; otherwise a post ID containing "_" or
		// send type AUTORESEND gives auto, e.g. post "123_1" is AUTO, while post "123" with any
		// other send type is CAMP.
		String sendState = scheduleInfoProp.getProperty("SEND_STATE", "");
		 
		if (sendState.equals("TEST") || sendState.equals("WFTEST")) {
		 	memberHash.put(SEND_TYPE, CommonType.TEST.getCode());
		} else {
			if (postId.indexOf("_") > -1 || sendType.equals("AUTORESEND")) {
				memberHash.put(SEND_TYPE, CommonType.AUTO.getCode());
			} else {
				memberHash.put(SEND_TYPE, CommonType.CAMP.getCode());
			}
		}
		
		StringBuffer  buffer = new StringBuffer(512); 
		

		//content properties의 내용을 치환하기 위한 param 설정
		Enumeration<?> eNum = scheduleInfoProp.propertyNames();
		while(eNum.hasMoreElements()) {
			String key = eNum.nextElement().toString();
			String value = scheduleInfoProp.getProperty(key);
		   
			// The buffer is reused, so it is emptied before each conversion.
			buffer.setLength(0);
			//치환 패턴이 있다면 치환
			StringConvertUtil.ConvertString(buffer, value, this._MEMBER_HASH_, "${", "}", true, false);
		   
			if(key.equals("CONTENT")) {
				continue;
			}
			if (memberHash.containsKey(key)) {
				continue;
			}
			
			memberHash.put(key, StringUtil.trimNull(buffer));
		}
		
		// These four are set last and so override any value the loop above stored under the same
		// key, each defaulting to an empty string.
		memberHash.put(FROM_NUMBER, scheduleInfoProp.getProperty(FROM_NUMBER, ""));
		memberHash.put("USER_ID", scheduleInfoProp.getProperty("USER_ID", ""));
		memberHash.put("USER_DEPT", scheduleInfoProp.getProperty("USER_DEPT", ""));
		memberHash.put("SMS_ID", scheduleInfoProp.getProperty("SMS_ID", ""));
		
		return memberHash;
		} catch (Exception e) {
			log.error("ERROR setMapping.", e);
			// Rethrown so the caller's per-record catch logs this recipient as an error.
			throw e;
		}
	}
	
	/**
	 * 해당 Actor가 전부다 에러처리를 할때 처리함
	 */
	@Override
	protected void all_error_process() {
		// Logs an error for the current recipient first, then for every record still in the parsed
		// list.
		error_process(RCPT_ARRAY);
		parsedListAllErrorProcess();
	}
}
