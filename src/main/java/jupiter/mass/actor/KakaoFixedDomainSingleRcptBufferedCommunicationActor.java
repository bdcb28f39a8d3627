/*
 * Drains buffered recipient groups and inserts one row per recipient into a separate Kakao
 * database through a prepared insert with named placeholders. work() pops from INNER_BUFFERED_BIN
 * until it is empty and splits each entry into PARSED_RCPT_INFO. For each recipient it calls
 * start_process, then setMapping, then the insert, then success_process or error_process.
 * setMapping builds the insert parameters from fixed array positions and the post's schedule
 * properties. The query, connection settings and byte limit are static and loaded once, while the
 * connection and statement belong to each instance.
 */
package jupiter.mass.actor;

import com.humuson.tms.common.util.StringUtils;
import com.humuson.tms.constrants.ChannelType;

import java.util.Enumeration;
import java.util.HashMap;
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
import pluto.lang.eMsLocale;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

public class KakaoFixedDomainSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor {
	private static final Logger log = LoggerFactory.getLogger(KakaoFixedDomainSingleRcptBufferedCommunicationActor.class);

	/**
	 * When SWITCH_YN is Y, this marker in the content separates the Kakao text before it from the
	 * fallback SMS text after it.
	 */
	private static final String KAKAO_DELIM = "/**KAKAO_DELIM**/";

	private static String QUERY_INSERT_KAKAO_SEND = null;

	private eMsConnection TMS_CONNECTION = null;
	private eMsPreparedStatement PSTMT = null;

	private static ConnectInfo TARGET_CONNECT_INFO = null;

	/**
	 * Counts work() starts across every instance and is only written to debug logs.
	 */
	private static int th_cnt = 0;
	/**
	 * Fallback texts longer than this many bytes go out as LMS, and shorter ones as SMS; the
	 * default is 90.
	 */
	private static final int SMS_LIMIT_BYTE;

	static {
		// This is read at class load, so a non-numeric property fails static initialisation and
		// makes the class unusable.
		SMS_LIMIT_BYTE = Integer.parseInt(eMsSystem.getProperty("sms.limit.byte", "90"));
		QUERY_INSERT_KAKAO_SEND = SqlManager.getQuery("COMMON", "QUERY_INSERT_KAKAO_SEND");

		TARGET_CONNECT_INFO = new ConnectInfo();
		TARGET_CONNECT_INFO.setDRIVER(eMsSystem.getProperty("kakao.db.driver"));
		TARGET_CONNECT_INFO.setDB_URL(eMsSystem.getProperty("kakao.db.url"));
		TARGET_CONNECT_INFO.setDB_UID(eMsSystem.getProperty("kakao.db.id"));
		TARGET_CONNECT_INFO.setDB_PASS(eMsSystem.getProperty("kakao.db.pass"));
		TARGET_CONNECT_INFO.setDB_INIT_QUERY(eMsSystem.getProperty("kakao.db.init"));
		TARGET_CONNECT_INFO.setDB_BASE_CHARSET(eMsSystem.getProperty("kakao.db.base.charset"));
		TARGET_CONNECT_INFO.setDB_OUT_CHARSET(eMsSystem.getProperty("kakao.db.out.charset"));
		TARGET_CONNECT_INFO.setDB_IN_CHARSET(eMsSystem.getProperty("kakao.db.in.charset"));
	}

	public KakaoFixedDomainSingleRcptBufferedCommunicationActor() throws Exception {}

	@Override
	protected void work() throws Exception {
		try {
			TMS_CONNECTION = ConnectionPool.getConnection(TARGET_CONNECT_INFO);
			// Each ${NAME} in the query is filled from the map given to executeUpdate, so the keys
			// setMapping puts must match the query's names.
			PSTMT = TMS_CONNECTION.prepareStatement(QUERY_INSERT_KAKAO_SEND, "${", "}");
			th_cnt++;
			CURR_STEP = -1;
			
			while(true) {
	            // A RCPT_TO that is already set is handled before another is popped, and a null
	            // pop ends the loop.
	            if(RCPT_TO == null) RCPT_TO = INNER_BUFFERED_BIN.popupNoWait();
	            if(RCPT_TO == null) {
	            	break;
	            }
				
	            if(log.isDebugEnabled()) log("pop up:" + RCPT_TO.toString());
	            
	            if(splitRcptInfo() == null) {
					if(log.isDebugEnabled()) log("split fail continue");
					continue;
				}
	            
	            log.debug("START : [th_cnt] => {} / [size] => {}", th_cnt, PARSED_RCPT_INFO.size());
	            
				try {
					// With autocommit off, the inserts for one group are committed together in the
					// finally block.
					TMS_CONNECTION.setAutoCommit(false);
					long time = System.currentTimeMillis();
					
					Object NEXT_SPOOL = null;
					Map<String, String> kakaoSendHash = null;

					while(PARSED_RCPT_INFO.size() > 0) {
						NEXT_SPOOL = PARSED_RCPT_INFO.removeFirst();
						if(parseRcptInfo(NEXT_SPOOL) == false) {
							if(log.isDebugEnabled()) log("parseRcptInfo fail continue");
							continue;
						}

						// Pauses connection_delay milliseconds before each recipient to throttle
						// inserts.
						if(connection_delay > 0) try{ Thread.currentThread().sleep(connection_delay); } catch(Exception ignore) {}

						start_process(RCPT_ARRAY);
						
		                // Catching failures per recipient records them and lets the rest of the
		                // group continue, so only exceptions outside this block reach the
		                // rollback.
		                try {
		                	kakaoSendHash = setMapping(RCPT_ARRAY);
		                	
	                		if(PSTMT.executeUpdate(kakaoSendHash) > 0) {
		                		success_process(RCPT_ARRAY); 
		                	} else {
		                		error_process(RCPT_ARRAY, "KAKAO QUE INSERT CNT IS 0");
		                	}
		                } catch(Exception insertException) {
		                	log.error("KAKAO Sender ERROR", insertException);
		                	error_process(RCPT_ARRAY, insertException.getMessage()); 
		                }
					}

					log.debug("END : [th_cnt] => {} / [size] => {} / [loop_time] => {} ms", new Object[] {th_cnt, PARSED_RCPT_INFO.size(), System.currentTimeMillis() - time});
				} catch (Exception e) {
					// The finally block still commits after this, and by then the rollback has
					// left nothing uncommitted.
					TMS_CONNECTION.rollback();
					log.error("KAKAO ERROR.", e);
					log.error("KAKAO 1TO1 - ROLLBACK!!! KAKAO 등록 오류. {}", RCPT_ARRAY.toString());

				} finally {
					if (TMS_CONNECTION != null) {
						log.debug("COMMIT TRUE : [th_cnt] {} / [size] {}", th_cnt, PARSED_RCPT_INFO.size());
						TMS_CONNECTION.commit();
						TMS_CONNECTION.setAutoCommit(true);
					}
				}
			}
		} finally {
			// The connection goes back to the pool before the statement is closed.
			if (TMS_CONNECTION != null) TMS_CONNECTION.recycle();
			if(PSTMT != null) PSTMT.close();
		}
	}
	
	@Override
	protected void success_process(String[] _AGENT_ARRAY_) {
		resultLog(_AGENT_ARRAY_, "54", "10", "250 KAKAO Message accepted for send", (short)2 );
    }
    
	protected void error_process(String[] _AGENT_ARRAY_, String errorMessage) {
		// The return code and log level come from sendState rather than from the error message.
		resultLog(_AGENT_ARRAY_, "55", sendState.getRETURN_CODE(),	"KAKAO fail " + errorMessage, sendState.getLogLevel());
    }

	/**
	 * Reads positions 1 (post id), 2 (member id), 3 (to number), 4 (content), 10 (list table) and
	 * 12 (row id). If the array is too short, an exception is logged and rethrown, and work()
	 * records it as that recipient's error.
	 */
	public Map<String, String> setMapping(String[] array) throws Exception {
		Map<String, String> sendHash = new HashMap<String, String>();
		
		String send_type = "";
		String post_id = "";
		String member_id = "";
		String from_number = "";
		String to_number = "";
		String content = "";
		String list_table = "";
		String rowId = "";
				
		try {
			send_type 		= array[0];
			post_id 	    = array[1];
			member_id 		= array[2];

			from_number		= array[6];
			to_number 		= array[3];
			content			= array[4];
			list_table		= array[10];
			rowId			= array[12];

			sendHash.put("MEMBER_ID",   	member_id);
			sendHash.put("TO_NUMBER",   	to_number);
			
			sendHash.put("POST_ID",  	post_id);
			sendHash.put("CONTENT", 		content);
			
			// Splits the id at its first underscore, so "123_4" gives ETC1 "123" and ETC2 "4". An
			// id without an underscore makes substring(0, -1) throw. The member id below works the
			// same way.
			sendHash.put("ETC1",   			post_id.substring(0, post_id.indexOf("_")));
			sendHash.put("ETC2",   			post_id.substring(post_id.indexOf("_") + 1));
			sendHash.put("ETC3",   			member_id.substring(0, member_id.indexOf("_")));
			sendHash.put("ETC4",   			member_id.substring(member_id.indexOf("_") + 1));
			sendHash.put("ETC5",   			list_table);
			sendHash.put("ETC6",   			"N");
			
			sendHash.put("ROW_ID", 			rowId);
			
			ContentInfo sendContentInfo  	= ContentInfoManager.getContentInfo(post_id);
			Properties scheduleInfoProp 	= sendContentInfo.getScheduleInfo();
			
			StringBuffer buffer 			= new StringBuffer(512);
			// Each schedule value has its ${...} placeholders expanded from _MEMBER_HASH_. The
			// value is added only if the key is not CONTENT and not already set, so the fields
			// above take precedence.
			for (Enumeration<?> eNum = scheduleInfoProp.propertyNames(); eNum.hasMoreElements();) {
				String key 					= eNum.nextElement().toString();
				String value = scheduleInfoProp.getProperty(key);
				
				buffer.setLength(0);
				StringConvertUtil.ConvertString(buffer, value, _MEMBER_HASH_, "${", "}", true, false);
				
				if (!key.equals("CONTENT") && !sendHash.containsKey(key)) {
					sendHash.put(key, StringUtil.trimNull(buffer));
				}
			}
			
			// These puts overwrite any expanded value from the loop with the raw property text, or
			// with "" when the property is absent.
			sendHash.put("BILL_CODE" , scheduleInfoProp.getProperty("BILL_CODE", ""));
			sendHash.put("TEMPLATE_CODE", scheduleInfoProp.getProperty("TEMPLATE_CODE", ""));
			
			String switchYn = scheduleInfoProp.getProperty("SWITCH_YN", "N");
			
			if("Y".equals(switchYn)) {
				String kakaoContent = "";
				String smsContent   = "";
				
				if(content.length() > 0) {
					int delimIndex = content.indexOf(KAKAO_DELIM);
					int delimLength = KAKAO_DELIM.length();
					
					kakaoContent = delimIndex > -1 ? content.substring(0, delimIndex).trim() : content.trim();
					smsContent	 = delimIndex > -1 ? content.substring(delimIndex + delimLength, content.length()).trim() : "";
				}
				
				sendHash.put("RESEND_TYPE" , getResendType(smsContent) );
				// The raw FROM_NUMBER property is used without placeholder expansion.
				sendHash.put("RESEND_CALLBACK" , scheduleInfoProp.getProperty("FROM_NUMBER"));
				sendHash.put("RESEND_TITLE" , _MEMBER_HASH_.getAsString("SUBJECT"));
				sendHash.put("RESEND_MESSAGE", smsContent);
				
				sendHash.put("KAKAO_CONTENT", kakaoContent);
			} else {
				sendHash.put("RESEND_TYPE"     , "NO");
				sendHash.put("RESEND_CALLBACK" , "");
				sendHash.put("RESEND_TITLE"    , "");
				sendHash.put("RESEND_MESSAGE"  , "");
				
				sendHash.put("KAKAO_CONTENT"  , content );
			}
			
			// Like BILL_CODE, these overwrite any expanded schedule values.
			sendHash.put("USER_ID" , scheduleInfoProp.getProperty("USER_ID", ""));
			sendHash.put("USER_DEPT" , scheduleInfoProp.getProperty("USER_DEPT", ""));

			if(log.isDebugEnabled()) {
				log.debug("============================ SEND HASH START ============================");
				log.debug("{}", sendHash);
				log.debug("============================ SEND HASH END ============================");
			}
		} catch (Exception e) {
			log.error("KAKAO __KAKAO_SEND_HASH__ put Exception", e);
			log("KAKAO __KAKAO_SEND_HASH__ put Exception is " + e.getMessage());
			throw e;
		}

		return sendHash;
	}
	
	@Override
	protected void all_error_process() {
		// Records the current recipient as failed before handing the remaining parsed list to
		// parsedListAllErrorProcess.
		error_process(RCPT_ARRAY, "ALL ERROR");
		parsedListAllErrorProcess();
	}
	
	/**
	 * Returns NO when StringUtils.isNull reports the text or it counts zero bytes, LMS above
	 * SMS_LIMIT_BYTE, and SMS otherwise. With the default limit of 90, 91 bytes gives LMS and 90
	 * gives SMS.
	 */
	private String getResendType(String smsContent) {
		if(StringUtils.isNull(smsContent)) return "NO";
		
		int bytes = getBytes(smsContent);
		if(bytes == 0) return "NO";

		if(bytes > SMS_LIMIT_BYTE)  return ChannelType.LMS.getCode();
		
		return ChannelType.SMS.getCode();
	}
	
	/**
	 * Counts bytes in eMsLocale.CHAR_SET, so a multibyte character counts as more than one. An
	 * encoding failure returns 0, which turns off the fallback.
	 */
	private int getBytes(String content) {
		try {
			return content.getBytes(eMsLocale.CHAR_SET).length;
		} catch (Exception e) {
			return 0;
		}
	}
}
