/*
 * Turns buffered recipient records into push deliveries, either as rows inserted into a push queue
 * table or, when ActiveMQ use is "Y", as in-app message rows plus one protobuf request per OS sent
 * to a queue. work() pops recipient batches, and for each record setMapping() builds a map of
 * column values from the array and the schedule properties. work() then runs the inserts and
 * status updates on one manual-commit connection and commits every commitSize inserts. When a
 * commit fails, work() replays each record buffered since the last commit on its own. The instance
 * fields for the connection, statements and result set are shared by work() and setMapping(), and
 * the static fields are filled once from system properties and SQL definitions when the class
 * loads.
 */
package jupiter.mass.actor;

import com.humuson.tms.common.util.StringUtils;
import com.humuson.tms.constrants.CommonType;
import com.humuson.tms.constrants.StatusType;
import com.humuson.tms.mq.model.MgsPush;
import com.humuson.tms.mq.model.MgsPush.ApnsMessage;
import com.humuson.tms.mq.model.MgsPush.GcmMessage;
import com.humuson.tms.mq.model.MgsPush.PushChnType;
import com.humuson.tms.mq.model.MgsPush.Request.AckMode;
import com.humuson.tms.mq.model.MgsPush.Request.SendType;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.config.eMsSystem;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsPreparedStatement;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

public class PushFixedDomainSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor {

	private static final Logger log = LoggerFactory.getLogger(PushFixedDomainSingleRcptBufferedCommunicationActor.class);

	/**
	 * Main connection used by work() for every insert, update and commit; its auto-commit is
	 * switched off per batch and back on after it.
	 */
	private eMsConnection EMS_CONNECTION = null;
	/**
	 * Secondary pooled connection, used only for the short lookup queries in work() (app keys) and
	 * setMapping() (device OS).
	 */
	private eMsConnection EMS_CONNECTION2 = null;
	private eMsPreparedStatement PSTMT = null;
	private eMsPreparedStatement PSTMT_INAPP_MSG = null;
	private eMsPreparedStatement PSTMT_SCHD_INFO = null;
	private eMsPreparedStatement PSTMT_SEND_LIST = null;
	/**
	 * EMS_STATEMENT and rs serve the same lookups as EMS_CONNECTION2 and are closed in the finally
	 * of each lookup.
	 */
	private eMsStatement EMS_STATEMENT = null;
	private eMsResultSet rs = null;

	/**
	 * Incremented once at the start of each work() call.
	 */
	public static int th_cnt = 0;

	public static String QUERY_INSERT_PUSH_SEND = null;
	public static String QUERY_INSERT_INAPP_MSG = null;
	public static String QUERY_UPDATE_SEND_LIST = null;
	public static String QUERY_UPDATE_SCHD_INFO = null;
	public static String QUERY_SELECT_PUSH_CERT_INFO = null;
	public static String QUERY_SELECT_PUSH_OS_INFO = null;
	/**
	 * Minutes added to spareMinute after every spareCount successful inserts counted across
	 * actors; spareCount is used as a modulo divisor, so it must not be 0.
	 */
	public static int sparePlusMinute = 0;
	public static int spareCount = 0;
	public static int commitSize = 1000;
	/**
	 * Only the exact value "Y" turns on the ActiveMQ path, and the same flag also changes which
	 * columns setMapping() fills and how REQ_UID is built.
	 */
	public static String activeMqUseYN = "";
	public static String activeMqAddr = "";
	public static String activeMqQueName = "";

	static {
		// The defaults apply when a property is absent; a present but non-numeric value makes
		// Integer.parseInt throw during class initialisation.
		sparePlusMinute = Integer.parseInt(eMsSystem.getProperty("push.spare.time.plus.minute", "0"));
		commitSize = Integer.parseInt(eMsSystem.getProperty("commit.size", "1000"));
		spareCount = Integer.parseInt(eMsSystem.getProperty("push.spare.time.plus.count", "1"));

		activeMqAddr = eMsSystem.getProperty("batch.activemq.addr", "");
		activeMqQueName = eMsSystem.getProperty("batch.activemq.request.que.name", "");

		activeMqUseYN = eMsSystem.getProperty("batch.activemq.use.yn", "Y");

		// All queries come from the COMMON SQL group and use ${...} placeholders bound from a map;
		// QUERY_UPDATE_SEND_LIST also has an @{LIST_TABLE} table-name slot filled per record.
		QUERY_INSERT_PUSH_SEND = SqlManager.getQuery("COMMON", "QUERY_INSERT_PUSH_SEND");
		QUERY_SELECT_PUSH_CERT_INFO = SqlManager.getQuery("COMMON", "QUERY_SELECT_PUSH_CERT_INFO");
		QUERY_SELECT_PUSH_OS_INFO = SqlManager.getQuery("COMMON", "QUERY_SELECT_PUSH_OS_INFO");
		QUERY_INSERT_INAPP_MSG = SqlManager.getQuery("COMMON", "QUERY_INSERT_INAPP_MSG");
		QUERY_UPDATE_SEND_LIST = SqlManager.getQuery("COMMON", "QUERY_UPDATE_SEND_LIST");
		QUERY_UPDATE_SCHD_INFO = SqlManager.getQuery("COMMON", "QUERY_UPDATE_SCHD_INFO");
	}

	public PushFixedDomainSingleRcptBufferedCommunicationActor() throws Exception {
	}

	@Override
	protected void work() throws Exception {
		log.info("Push Sending init Start....");
		
		//application key list
		Map<String, String> currentAppKeyMapIos = new HashMap<String, String>();
		Map<String, String> currentAppKeyMapAndroid = new HashMap<String, String>();

		// insertedCount drives the commitSize checkpoint, and in MQ mode insertedCount and
		// failedCount are also written as PUSHED_CNT and FAIL_CNT to the schedule row, then reset.
		int insertedCount = 0;
		int failedCount = 0;
		
		CommonType sendCommonType = null;

		long start;
		// One prepared update per list table name, because the table name is spliced into the SQL
		// text and cannot be a bind parameter; all are closed in the outer finally.
		HashMap<String, eMsPreparedStatement> updateSendListPreparedMap = new HashMap<String, eMsPreparedStatement>();
		Connection connection = null;
		try {
			EMS_CONNECTION = ConnectionPool.getConnection();

			PSTMT = EMS_CONNECTION.prepareStatement(QUERY_INSERT_PUSH_SEND, "${", "}");

			PSTMT_INAPP_MSG = EMS_CONNECTION.prepareStatement(QUERY_INSERT_INAPP_MSG, "${", "}");
			
			PSTMT_SCHD_INFO = EMS_CONNECTION.prepareStatement(QUERY_UPDATE_SCHD_INFO, "${", "}");
			
			log.info("work() => activeMqUseYN:{}", activeMqUseYN);

			ActiveMQConnectionFactory connectionFactory = null;
			Session session = null;
			Destination destination = null;
			MessageProducer producer = null;

			MgsPush.Request.Builder gcmRequestBuilder = null;
			MgsPush.Request.Builder apnsRequestBuilder = null;
			MgsPush.PushPayload.Builder pushPayloadBuilder = null;

			StringBuilder sb = null;

			th_cnt++;
			CURR_STEP = -1;
			// Holds the raw arrays of records processed since the last commit, so they can be
			// replayed one by one if that commit fails.
			ArrayList<String[]> currentList = new ArrayList<>();
			
            String os;
            String appGrpKey;
            String id = null;
            String serverId;

            String notiFlag = null;

			// The JMS connection is non-transacted with auto-acknowledge, and messages are sent
			// non-persistent, so the broker does not keep them across its own restart.
			if ("Y".equals(activeMqUseYN)) {
				connectionFactory = new ActiveMQConnectionFactory(activeMqAddr);
				connection = connectionFactory.createConnection();
				connection.start();
				session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
				destination = session.createQueue(activeMqQueName);
				producer = session.createProducer(destination);
				producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

				//// mq 메시지 빌더
				gcmRequestBuilder = MgsPush.Request.newBuilder();
				apnsRequestBuilder = MgsPush.Request.newBuilder();
				pushPayloadBuilder = MgsPush.PushPayload.newBuilder();

				sb = new StringBuilder();

				// 푸시 어플리케이션 정보 DB에서 가져오기
				Properties prop = null;
				StringBuffer TMP_STRING_BUFFER = new StringBuffer(1024);
				// The cert-info query is rendered with a null property set, so it takes no
				// per-record values.
				StringConvertUtil.ConvertString(TMP_STRING_BUFFER, QUERY_SELECT_PUSH_CERT_INFO, prop, "${", "}", true, false);

				try {
					
					EMS_CONNECTION2 = ConnectionPool.getConnection();
					EMS_STATEMENT = EMS_CONNECTION2.createStatement();
					rs = EMS_STATEMENT.executeQuery(TMP_STRING_BUFFER.toString());
					
					// Rows with an OS of "I" go to the iOS map and rows with "A" go to the Android
					// map; any other OS value is ignored, and a repeated APP_GRP_KEY keeps the
					// last APP_KEY read.
					while (rs.next()) {
						if ("I".equals(rs.getString("OS")))
							currentAppKeyMapIos.put(rs.getString("APP_GRP_KEY"), rs.getString("APP_KEY"));
						else if("A".equals(rs.getString("OS")))
							currentAppKeyMapAndroid.put(rs.getString("APP_GRP_KEY"), rs.getString("APP_KEY"));
					}

				} catch(Exception e) {
					log.error("[QUERY_SELECT_PUSH_CERT_INFO] Exception... {}", e);
					throw e;
				} finally {
					if( rs != null ) {
						rs.close();
					}
					if( EMS_STATEMENT != null ) {
						EMS_STATEMENT.close();
					}
					if( EMS_CONNECTION2 != null ) {
						EMS_CONNECTION2.recycle();
					}
				}
			}

			// Every pass handles one recipient entry; popupNoWait() returns without blocking, so
			// an empty buffer ends work() instead of waiting.
			while (true) {
				if (RCPT_TO == null) {
					RCPT_TO = INNER_BUFFERED_BIN.popupNoWait();
				}
				if (RCPT_TO == null) {
					break;
				}
				if (log.isDebugEnabled()) {
					log("pop up:" + RCPT_TO.toString());
				}
				Object NEXT_SPOOL;

				// A null from splitRcptInfo() skips this entry without opening a transaction.
				if (splitRcptInfo() == null) {
					if (log.isDebugEnabled()) {
						log("split fail continue");
					}
					continue;
				}
				try {
					// Manual commit lets up to commitSize inserts share one commit; it is switched
					// back on after the batch.
					EMS_CONNECTION.setAutoCommit(false);
					start = System.currentTimeMillis();
					Map<String, String> __PUSH_SEND_HASH__ = null;

					// PARSED_RCPT_INFO is drained from the front, and each element that
					// parseRcptInfo() accepts leaves its fields in RCPT_ARRAY for the steps below.
					while (PARSED_RCPT_INFO.size() > 0) {

						NEXT_SPOOL = PARSED_RCPT_INFO.removeFirst();

						if (!parseRcptInfo(NEXT_SPOOL)) {
							if (log.isDebugEnabled()) {
								log("parseRcptInfo fail continue");
							}
							continue;
						}
						
						if (connection_delay > 0) {
							try {
								Thread.sleep(connection_delay);
							} catch (Exception e) {
							}
						}

						// The record is buffered before any database work, so a later commit
						// failure also replays records whose own insert failed.
						currentList.add(RCPT_ARRAY);
						
						// These are defaults for the non-MQ path; in MQ mode they are overwritten
						// from the mapped record.
						notiFlag = "N";
						os = "A";
						appGrpKey = "";
						serverId = "01";
						
						try {
							__PUSH_SEND_HASH__ = setMapping(RCPT_ARRAY, spareMinute);

							if ("Y".equals(activeMqUseYN)) {
								
								// The first record of a new list table prepares and caches its
								// update; later records of that table reuse it.
								if (updateSendListPreparedMap.containsKey(__PUSH_SEND_HASH__.get("LIST_TABLE"))) {
									PSTMT_SEND_LIST = updateSendListPreparedMap.get(__PUSH_SEND_HASH__.get("LIST_TABLE"));
								} else {
									String query = StringConvertUtil.ppsParseSQL(QUERY_UPDATE_SEND_LIST, "LIST_TABLE",__PUSH_SEND_HASH__.get("LIST_TABLE"), "@{", "}");
									PSTMT_SEND_LIST = EMS_CONNECTION.prepareStatement(query, "${", "}");

									updateSendListPreparedMap.put(__PUSH_SEND_HASH__.get("LIST_TABLE"), PSTMT_SEND_LIST);
								}
								
								os = __PUSH_SEND_HASH__.get("OS");
								notiFlag = __PUSH_SEND_HASH__.get("NOTI_FLAG");
								appGrpKey = __PUSH_SEND_HASH__.get("APP_GRP_KEY");
								serverId = __PUSH_SEND_HASH__.get("SERVER_ID");

								
								// Only a SEND_STATE equal to the TEST code marks a test send; any
								// other state leaves sendCommonType null and is handled as a live
								// send.
								sendCommonType = __PUSH_SEND_HASH__.get("SEND_STATE").equals(CommonType.TEST.getCode()) ? CommonType.TEST : null;
								
								// A push payload is built only when the notification flag is "Y"
								// or the send is a test; other records are still written as in-app
								// messages below.
								if("Y".equals(notiFlag) || CommonType.TEST.equals(sendCommonType)){
									sb.setLength(0);
									// The payload id joins fixed text, DEVICE_ID, REQ_UID and
									// CUST_ID with "&&", for example
									// "PUSH_ID_VALUE&&d1&&CT...^c1-123&&c1".
									id = sb.append("PUSH_ID_VALUE")
											.append("&&")
											.append(__PUSH_SEND_HASH__.get("DEVICE_ID"))
											.append("&&")
											.append(__PUSH_SEND_HASH__.get("REQ_UID"))
											.append("&&")
											.append(__PUSH_SEND_HASH__.get("CUST_ID")).toString();



									// Only "I" selects APNS; every other OS value, null included,
									// goes to the GCM builder.
									if ("I".equals(os)) {
										if(currentAppKeyMapIos.containsKey(appGrpKey)){
											
											// The request header fields are set again for each
											// record, so the values from the last added record are
											// the ones sent with the whole request.
											apnsRequestBuilder.setAppKey(currentAppKeyMapIos.get(appGrpKey)).setAckMode(AckMode.ACK)
																.setPushChnType(PushChnType.APNS).setSendType(SendType.ONE2ONE)
																.setSeverId(serverId);
											
											pushPayloadBuilder.clear();
											pushPayloadBuilder.setToken(__PUSH_SEND_HASH__.get("TOKEN_ID"))
															  .setId(id)
															  .setApnsMessage(makeApnsMqMessage(__PUSH_SEND_HASH__));

											//조회한 페이로드(기기)를 요청빌더에 추가
											apnsRequestBuilder.addPayload(pushPayloadBuilder.build());
										}
									}else {
										// When the app group has no Android key, no payload is
										// added, but the status update and in-app insert below
										// still run.
										if (currentAppKeyMapAndroid.containsKey(appGrpKey)) {
											
											gcmRequestBuilder.setAppKey(currentAppKeyMapAndroid.get(appGrpKey)).setAckMode(AckMode.ACK)
																.setPushChnType(PushChnType.GCM).setSendType(SendType.ONE2ONE)
																.setSeverId(serverId);
										
										
											pushPayloadBuilder.clear();
											pushPayloadBuilder.setToken(__PUSH_SEND_HASH__.get("TOKEN_ID"))
																.setId(id)
																.setGcmMessage(makeGcmMqMessage(__PUSH_SEND_HASH__));
	
											//조회한 페이로드(기기)를 요청빌더에 추가
											gcmRequestBuilder.addPayload(pushPayloadBuilder.build());
										}
									}
								}

								// A live send with the flag "Y" is marked SENDING with code "05".
								// A live send without it is marked ERROR with code "44" and
								// counted as failed. Test sends leave the send list untouched.
								if("Y".equals(notiFlag)){
									if(!CommonType.TEST.equals(sendCommonType)){
										__PUSH_SEND_HASH__.put("SEND_STATE", StatusType.SENDING.getCode());	//sendStatus
										__PUSH_SEND_HASH__.put("ERROR_CODE", "05");
										
										if (PSTMT_SEND_LIST.executeUpdate(__PUSH_SEND_HASH__) <= 0) {
											log.info("[QUERY_UPDATE_SEND_LIST][05] update Count 0");
										}
									}
								}else{
									if(!CommonType.TEST.equals(sendCommonType)){
										__PUSH_SEND_HASH__.put("SEND_STATE", StatusType.ERROR.getCode());
										__PUSH_SEND_HASH__.put("ERROR_CODE", "44");
										
										if (PSTMT_SEND_LIST.executeUpdate(__PUSH_SEND_HASH__) > 0) {
											failedCount++;
											log.info("failedCount: {}", failedCount);
										} else {
											log.info("[QUERY_UPDATE_SEND_LIST][44] update Count 0");
										}
									}
								}
								
								// Each in-app row inserted counts toward the commit checkpoint and
								// the shared total; for example, with spareCount 100 and
								// sparePlusMinute 1, totals 100 and 200 each push spareMinute up
								// by one minute.
								if (PSTMT_INAPP_MSG.executeUpdate(__PUSH_SEND_HASH__) > 0) {
									insertedCount++;
									int check = totalSendCount.incrementAndGet();
									if (check % spareCount == 0) {
										synchronized (spareMinute) {
											spareMinute += sparePlusMinute;
										}
										log.info("Change Spare Minute: getName: {}, totalCount: {}, spareMinute: {}", getName(),
												totalSendCount.get(), spareMinute);
									}
								}else{
									log.info("INAPP_MSG INSERT FAIL => DEVICE_ID:{}", __PUSH_SEND_HASH__.get("DEVICE_ID"));
								}
								
							} else {
								// Without MQ, the push-queue insert is the only write per record,
								// and only successful inserts count.
								if (PSTMT.executeUpdate(__PUSH_SEND_HASH__) > 0) {
									insertedCount++;
									log.info("insertedCount: {}, {}", getName(), insertedCount);
									
									int check = totalSendCount.incrementAndGet();

									if (check % spareCount == 0) {
										synchronized (spareMinute) {
											spareMinute += sparePlusMinute;
										}
										log.info("Change Spare Minute: getName: {}, totalCount: {}, spareMinute: {}", getName(),
												totalSendCount.get(), spareMinute);
									}
								}
							}

						} catch (Exception e) {
							// A record that fails here is logged with RCPT_ARRAY[2] as the member
							// and RCPT_ARRAY[1] as the post, and the loop goes on to the next
							// record.
							log.error("[Insert TMS_PUSH_QUE/MQ error] e:{}", e);
							log.info(e.getMessage());
							log.error("MEMBER_ID:{},POST_ID:{}", RCPT_ARRAY[2], RCPT_ARRAY[1]);
						} finally {
							// The checkpoint runs when insertedCount is a multiple of commitSize,
							// 0 included. With commitSize 1000 it runs after the 1000th insert,
							// and also after any record processed while the count is still 0 or
							// was just reset.
							if ((insertedCount % commitSize == 0) && EMS_CONNECTION != null && __PUSH_SEND_HASH__ != null) {
								if ("Y".equals(activeMqUseYN)) {
									
									// The running counts go to the schedule row and are zeroed
									// only if that update touched a row, so unflushed counts carry
									// over to the next checkpoint.
									__PUSH_SEND_HASH__.put("PUSHED_CNT", String.valueOf(insertedCount));
									__PUSH_SEND_HASH__.put("FAIL_CNT", String.valueOf(failedCount));
									
									if(!CommonType.TEST.equals(sendCommonType)){
										if( PSTMT_SCHD_INFO.executeUpdate( __PUSH_SEND_HASH__ ) > 0){
											insertedCount = 0;
											failedCount = 0;
										}else{
											log.info("CAMP_SCHD_INFO UPDATE CNT IS 0");
										}
									}
								}
								try {
									EMS_CONNECTION.commit();
								}catch (Exception e) {
									log.error("Commit error : ", e);
									
									// Replay each buffered record in its own transaction.
									// setMapping() runs again, so the replayed REQ_UID and MSG_UID
									// can carry a new time-based suffix.
									for (String[] queData : currentList) {

										Map<String, String> __RETRY_SEND_HASH__ = setMapping(queData, spareMinute);
										eMsPreparedStatement PSTMT_SEND_LIST_ONE = null;
										sendCommonType = __RETRY_SEND_HASH__.get("SEND_STATE").equals(CommonType.TEST.getCode()) ? CommonType.TEST : null;
										
										notiFlag = __RETRY_SEND_HASH__.get("NOTI_FLAG");
										
										int cnt = 0;
										try {
											if ("Y".equals(activeMqUseYN)) {
												
												String updateQuery = StringConvertUtil.ppsParseSQL(QUERY_UPDATE_SEND_LIST, "LIST_TABLE",__RETRY_SEND_HASH__.get("LIST_TABLE"), "@{", "}");
												PSTMT_SEND_LIST_ONE = EMS_CONNECTION.prepareStatement(updateQuery, "${", "}");
												
												cnt = PSTMT_INAPP_MSG.executeUpdate(__RETRY_SEND_HASH__);
												try{
													if(!CommonType.TEST.equals(sendCommonType)){
														if("Y".equals(notiFlag)){
															__RETRY_SEND_HASH__.put("SEND_STATE", StatusType.SENDING.getCode());	//sendStatus
															__RETRY_SEND_HASH__.put("ERROR_CODE", "05");
															// A replayed record reports PUSHED_CNT 1 to the
															// schedule row, with FAIL_CNT 1 only when the
															// notification flag was not "Y".
															__RETRY_SEND_HASH__.put("PUSHED_CNT", "1");
															__RETRY_SEND_HASH__.put("FAIL_CNT", "0");
														}else{
															__RETRY_SEND_HASH__.put("SEND_STATE", StatusType.ERROR.getCode());
															__RETRY_SEND_HASH__.put("ERROR_CODE", "44");
															__RETRY_SEND_HASH__.put("PUSHED_CNT", "1");
															__RETRY_SEND_HASH__.put("FAIL_CNT", "1");
														}
														
														if (PSTMT_SEND_LIST_ONE.executeUpdate(__RETRY_SEND_HASH__) <= 0) {
															log.info("SEND_LIST UPDATE CNT IS 0");
														}
														
														
														if( PSTMT_SCHD_INFO.executeUpdate( __RETRY_SEND_HASH__ ) <= 0){
															log.info("SCHD_INFO UPDATE CNT IS 0");
														}
													}
												}catch(Exception err2){
													log.error("[Update error]",err2);
												}
											} else {
												cnt = PSTMT.executeUpdate(__RETRY_SEND_HASH__);
											}
											if (cnt <= 0) {
												log.info(" UPDATE CNT IS 0");
											}

											EMS_CONNECTION.commit();
										} catch (Exception err) {
											log.error("[Insert TMS_PUSH_QUE error]",err);
										} finally {
											if( PSTMT_SEND_LIST_ONE != null ) {
												try {
													PSTMT_SEND_LIST_ONE.close();
												} catch (Exception ignore) {
												}
											}
										}
									}
								}finally{
									// Clearing here means the next checkpoint replays only records
									// that came after this commit attempt.
									currentList.clear();
								}
							}

						}
					}
					
					// Flush the counts still pending after the last checkpoint. Each builder is
					// then sent as one message when it holds payloads, and both are cleared for
					// the next RCPT_TO.
					if ("Y".equals(activeMqUseYN)) {

						
						__PUSH_SEND_HASH__.put("PUSHED_CNT", String.valueOf(insertedCount));
						__PUSH_SEND_HASH__.put("FAIL_CNT", String.valueOf(failedCount));

						if(!CommonType.TEST.equals(sendCommonType)){
							if( PSTMT_SCHD_INFO.executeUpdate( __PUSH_SEND_HASH__ ) > 0){
								insertedCount = 0;
								failedCount = 0;
							}else{
								log.info("CAMP_SCHD_INFO UPDATE CNT IS 0");
							}
						}
						
						
						// The APNS request is sent before the GCM one. If the first send throws,
						// the JMS handler takes over and the second send does not run.
						if (!apnsRequestBuilder.getPayloadList().isEmpty()) {
							MgsPush.Request request = apnsRequestBuilder.build();
							producer.send(toMessage(request, session));
						}

						if (!gcmRequestBuilder.getPayloadList().isEmpty()) {
							MgsPush.Request request = gcmRequestBuilder.build();
							producer.send(toMessage(request, session));
						}

						log.info("ActiveMQ SEND [END] APNS_Payload.size:{},GCM_Payload.size:{}",
								apnsRequestBuilder.getPayloadList().size(), gcmRequestBuilder.getPayloadList().size());

						if (apnsRequestBuilder != null) {
							apnsRequestBuilder.clear();
						}

						if (gcmRequestBuilder != null) {
							gcmRequestBuilder.clear();
						}

					}
				} catch (JMSException je) {
					if(connection != null){
						try {
							connection.close();
						} catch (JMSException ce) {
						}
						connectionFactory = new ActiveMQConnectionFactory(activeMqAddr);
						connection = connectionFactory.createConnection();
						connection.start();
						session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
						destination = session.createQueue(activeMqQueName);
						producer = session.createProducer(destination);
						producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
					}
					continue;
				} catch (Exception e) {
					// Other failures roll back the uncommitted rows of this batch before the
					// finally block commits.
					EMS_CONNECTION.rollback();
					log.error("ROLLBACK!!! PUSH 등록 오류 [" + RCPT_ARRAY.toString() + "]", e);
				} finally {
					// Whatever happened above, a final commit closes the batch. If it fails, the
					// buffered records are replayed one by one, and their sending state is
					// PENDDING instead of SENDING.
					if (EMS_CONNECTION != null) {
						try {
							EMS_CONNECTION.commit();
						}catch (Exception e) {
							log.error("Commit Error:{}", e);
							for (String[] queData : currentList) {
								Map<String, String> __RETRY_SEND_HASH__ = setMapping(queData, spareMinute);
								eMsPreparedStatement PSTMT_SEND_LIST_ONE = null;
								
								sendCommonType = __RETRY_SEND_HASH__.get("SEND_STATE").equals(CommonType.TEST.getCode()) ? CommonType.TEST : null;
								
								notiFlag = __RETRY_SEND_HASH__.get("NOTI_FLAG");
								
								int cnt = 0;
								try {
									if ("Y".equals(activeMqUseYN)) {
										
										String updateQuery = StringConvertUtil.ppsParseSQL(QUERY_UPDATE_SEND_LIST, "LIST_TABLE",__RETRY_SEND_HASH__.get("LIST_TABLE"), "@{", "}");
										PSTMT_SEND_LIST_ONE = EMS_CONNECTION.prepareStatement(updateQuery, "${", "}");
										
										cnt = PSTMT_INAPP_MSG.executeUpdate(__RETRY_SEND_HASH__);
										try{
											if(!CommonType.TEST.equals(sendCommonType)){
												if("Y".equals(notiFlag)){
													__RETRY_SEND_HASH__.put("SEND_STATE", StatusType.PENDDING.getCode());	//sendStatus
													__RETRY_SEND_HASH__.put("ERROR_CODE", "05");
													__RETRY_SEND_HASH__.put("PUSHED_CNT", "1");
													__RETRY_SEND_HASH__.put("FAIL_CNT", "0");
												}else{
													__RETRY_SEND_HASH__.put("SEND_STATE", StatusType.ERROR.getCode());
													__RETRY_SEND_HASH__.put("ERROR_CODE", "44");
													__RETRY_SEND_HASH__.put("PUSHED_CNT", "1");
													__RETRY_SEND_HASH__.put("FAIL_CNT", "1");
												}
												
												if (PSTMT_SEND_LIST_ONE.executeUpdate(__RETRY_SEND_HASH__) <= 0) {
													log.info("SEND_LIST UPDATE CNT IS 0");
												}
												
												
												if( PSTMT_SCHD_INFO.executeUpdate( __RETRY_SEND_HASH__ ) <= 0){
													log.info("CAMP_SCHD_INFO UPDATE CNT IS 0");
												}
											}
										}catch(Exception err2){
											log.error("[Update error]",err2);
										}
									} else {
										cnt = PSTMT.executeUpdate(__RETRY_SEND_HASH__);
									}
									if (cnt <= 0) {
										log.info(" UPDATE CNT IS 0");
									}

									EMS_CONNECTION.commit();
								} catch (Exception err) {
									log.error("[Insert TMS_PUSH_QUE error]", err);
								} finally {
									if( PSTMT_SEND_LIST_ONE != null ) {
										try {
											PSTMT_SEND_LIST_ONE.close();
										} catch (Exception ignore) {
										}
									}
								}
							}
						}finally{
							// The counters and buffer are reset whether the commit succeeded or
							// not, so each RCPT_TO batch starts from zero.
							insertedCount = 0;
							failedCount = 0;
							currentList.clear();
						}
					}

					currentList.clear();
				}

				// Reached only when the batch did not end in a JMS exception; it restores
				// auto-commit before the next popped entry.
				EMS_CONNECTION.commit();
				EMS_CONNECTION.setAutoCommit(true);
			}
		} catch (JMSException je) {
			log.error("JMSExcption()", je);
			throw je;
		} finally {
			// Cleanup closes the three fixed statements and every cached list-table statement,
			// then recycles the main connection and closes the JMS connection.
			if (PSTMT != null)
				PSTMT.close();
			if (PSTMT_INAPP_MSG != null)
				PSTMT_INAPP_MSG.close();
			if (PSTMT_SCHD_INFO != null)
				PSTMT_SCHD_INFO.close();
			for (eMsPreparedStatement pstmt2 : updateSendListPreparedMap.values())
				pstmt2.close();
			if (EMS_CONNECTION != null)
				EMS_CONNECTION.recycle();
			if (connection != null)
				connection.close();
		}
	}
	
	/**
	 * Wraps the protobuf bytes of a request, response or APNS feedback in a BytesMessage from the
	 * given session; any other object type yields an empty BytesMessage.
	 */
	public Message toMessage(Object object, Session session) throws JMSException {
		BytesMessage byteMessage = session.createBytesMessage();
		if (object instanceof MgsPush.Request) {
			byteMessage.writeBytes(((MgsPush.Request) object).toByteArray());
		} else if (object instanceof MgsPush.Response) {
			byteMessage.writeBytes(((MgsPush.Response) object).toByteArray());
		} else if (object instanceof MgsPush.ApnsFeedback) {
			byteMessage.writeBytes(((MgsPush.ApnsFeedback) object).toByteArray());
		}
		return byteMessage;
	}

	/**
	 * The APNS alert text is PUSH_TITLE, a newline and PUSH_MSG, and the message type and id come
	 * from CONTENT_TYPE and MSG_UID of the mapped record.
	 */
	private ApnsMessage makeApnsMqMessage(Map<String, String> pushMessage) {

		ApnsMessage.Builder apnsMsgBuilder = ApnsMessage.newBuilder();

		apnsMsgBuilder.setMessage(pushMessage.get("PUSH_TITLE") + "\n" + pushMessage.get("PUSH_MSG")).setSound(StringUtils.validString("")) // sound
				.setMsgType(pushMessage.get("CONTENT_TYPE")).setMsgId(String.valueOf(pushMessage.get("MSG_UID")));

		// The key and value pair is attached only when PUSH_KEY is present; setMapping() puts "I"
		// there.
		if (!StringUtils.isNull(pushMessage.get("PUSH_KEY"))) {
			apnsMsgBuilder.setPushKey(pushMessage.get("PUSH_KEY"))
					.setPushValue(StringUtils.validString(pushMessage.get("PUSH_VALUE")));
		}

		return apnsMsgBuilder.build();
	}

	/**
	 * 푸시 메시지를 구현한다.
	 */
	private GcmMessage makeGcmMqMessage(Map<String, String> pushMessage) {

		GcmMessage.Builder gcmMsgBuilder = GcmMessage.newBuilder();

		// PUSH_TTL must be numeric, and setMapping() supplies 1800 when the schedule leaves it
		// blank. POPUP_CONTENT must not be null because of the toString() call; setMapping()
		// always sets it.
		gcmMsgBuilder.setTimeToLive(Integer.parseInt(pushMessage.get("PUSH_TTL"))).setDelayWhileIdle(false)
				.setPushNotiMsg(StringUtils.validString(pushMessage.get("PUSH_MSG")))
				.setPushRichContent(StringUtils.validString(pushMessage.get("POPUP_CONTENT").toString())).setPushNotiTitle(StringUtils.validString(pushMessage.get("PUSH_TITLE")))
				.setPushNotiImg(StringUtils.validString(pushMessage.get("PUSH_IMG")))
				.setMsgType(pushMessage.get("CONTENT_TYPE")).setMsgId(pushMessage.get("MSG_UID"));

		// The extra data is a JSON object whose key "l" holds PUSH_VALUE when a push key exists;
		// otherwise it is sent as an empty object.
		JSONObject json = new JSONObject();

		if (!StringUtils.isNull(pushMessage.get("PUSH_KEY"))) {
			json.put("l", StringUtils.validString(pushMessage.get("PUSH_VALUE")));
		}

		gcmMsgBuilder.setPushData(json.toString());

		return gcmMsgBuilder.build();
	}

	@Override
	protected void success_process(String[] _AGENT_ARRAY_) {
		resultLog(_AGENT_ARRAY_, "54", "10", "250 PUSH Message accepted for send", (short) 2);

	}

	/**
	 * Logs a failed push with code "55", the return code and log level of sendState, and the given
	 * reason after "PUSH fail".
	 */
	protected void error_process(String[] _AGENT_ARRAY_, String errorMessage) {
		resultLog(_AGENT_ARRAY_, "55", sendState.getRETURN_CODE(), "PUSH fail " + errorMessage,
				sendState.getLogLevel());
	}

	/**
	 * 수신자 정보 배열을 발송용 맵으로 변환한다.
	 */
	public Map<String, String> setMapping(String[] array, int spareMinute) throws Exception {

		Map<String, String> __PUSH_SEND_HASH__ = new HashMap<String, String>();

		//Message Queue 적재용
		String postId = "";					// 메시지 ID
		String memberId = "";				// 회원 ID
		String token = "";					// 회원 TOKEN
		String content = "";				// Inapp 메시지 내용
		String contentPop = "";				// Pop-Up Content
		String listTable = "";				// Inapp 메시지 적재 Table
		String rowId = "";	
		String os = ""; 
		String notiFlag = ""; 


		int        delimIndex  = 0;
		final int  delimLength = "/**PUSH_DELIM**/".length();

		// The time-based suffix is System.nanoTime() formatted to at least 13 digits, of which the
		// first 13 are kept.
		long	uniKey  = System.nanoTime();
		String	sUniKey = String.format( "%013d", uniKey ).substring( 0, 13 );

		// message uniqId를 잘라낼 위치 구분
		int posMid = 0;
		String mId = "";
		String mIdSeq = "";
		String custId = "";
		String deviceId = "";

		ContentInfo sendContentInfo = null;
		Properties prop = null;

		int tokenIdx=0;

		try{
			postId      = array[1];                      // 메시지 ID
			memberId    = array[2];           // 회원 ID
			token       = array[3];                      // 회원 TOKEN
			content     = array[4];                      // Inapp 메시지 내용

			listTable = array[10];
			rowId  	= array[12];
			os  	= array[13];
			notiFlag  	= array[14]; 
			
			if( content.length() > 0 ) {
				delimIndex = content.indexOf( "/**PUSH_DELIM**/" );			//push와 실제 전달될 감사톡 컨텐츠 구분자
				if( delimIndex > -1 ) {
					contentPop = content.substring( 0, delimIndex ).trim();
					content    = content.substring( delimIndex + delimLength, content.length() ).trim();
				}
			}

			// The schedule properties of the post supply the send state, message type, titles and
			// the other fields copied below.
			sendContentInfo = ContentInfoManager.getContentInfo( postId );
			prop = sendContentInfo.getScheduleInfo();

			// customerId 있으면 같이 구한다.
			if( token.length() > 0 ) {
				tokenIdx = token.indexOf("^^");
				if (tokenIdx > -1) {
					String[] tokens = token.split("\\^\\^");
					token = tokens[0];
					deviceId = tokens[1];
					if (tokens.length > 2) {
						custId = tokens[2];
					}
				}
			}

			//memberId에 sequence가 붙어있는지 확인
			if( memberId.lastIndexOf('_') > 0 ) {
				posMid = memberId.indexOf('_');
				mId = memberId.substring( 0, posMid );
				mIdSeq = memberId.substring( posMid+1 );
			}

			// Keeps the text after the last underscore of the table name, for example "07" from
			// "LIST_07"; a name without an underscore is kept whole.
			String list_table_num = listTable.substring(listTable.lastIndexOf("_")+1);

			//req_uid 분류
			// 메시지 고유 ID (Unique ID) - REQ_UID
			if(prop.getProperty("SEND_STATE").equals("TEST") || prop.getProperty("SEND_STATE").equals("WFTEST")){
				// In this branch, substring(0, 13) passes only when postId is exactly 13
				// characters long.
				if(postId.length() <= 13  && !prop.getProperty("M_TYPE").equals("AUTO")){
					//ActiveMQ 시 req_uid 처리
					if("Y".equals(activeMqUseYN)){
						__PUSH_SEND_HASH__.put("REQ_UID", "CT"+postId.substring(0 ,13)+"^"+custId+"-"+sUniKey);
					}else{
						__PUSH_SEND_HASH__.put("REQ_UID", "CT"+postId.substring(0 ,13)+"^"+memberId+"-"+sUniKey);
					}
					__PUSH_SEND_HASH__.put("MSG_UID",postId+"-"+sUniKey);
					__PUSH_SEND_HASH__.put("MEMBER_ID",memberId);
					__PUSH_SEND_HASH__.put("CUST_ID", custId);
					// DEVICE_ID is put into the schedule properties so the OS lookup query can
					// bind it.
					prop.setProperty("DEVICE_ID", deviceId);
					
					//ActiveMQ 시 OS 처리
					if("Y".equals(activeMqUseYN)){
						StringBuffer sb = new StringBuffer( 1024 );
						StringConvertUtil.ConvertString( sb, QUERY_SELECT_PUSH_OS_INFO, prop, "${", "}", true, false );
						
						try {
							EMS_CONNECTION2 = ConnectionPool.getConnection();
							EMS_STATEMENT = EMS_CONNECTION2.createStatement();
							rs = EMS_STATEMENT.executeQuery(sb.toString());
							
							// If several rows match, the OS of the last row read is used; with no
							// rows, the OS from array index 13 is kept.
							while (rs.next()) {
								os = rs.getString("OS");
							}

						} catch(Exception e) {
							log.error("[QUERY_SELECT_PUSH_OS_INFO] Exception... {}", e);
							throw e;
						} finally {
							if( rs != null ) {
								rs.close();
							}
							if( EMS_STATEMENT != null ) {
								EMS_STATEMENT.close();
							}
							if( EMS_CONNECTION2 != null ) {
								EMS_CONNECTION2.close();
							}
						}
					}
				}else{
					__PUSH_SEND_HASH__.put("REQ_UID", "AT"+postId+"^"+memberId+"|"+list_table_num+"-"+sUniKey);
					__PUSH_SEND_HASH__.put("MSG_UID",postId+"-"+sUniKey);
					__PUSH_SEND_HASH__.put("MEMBER_ID",mId);
					__PUSH_SEND_HASH__.put("MEMBER_ID_SEQ",mIdSeq);
					__PUSH_SEND_HASH__.put("CUST_ID", mId);
				}
			}else{
				// Post ids that contain an underscore and are not 13 characters long use the "AA"
				// form with the full post id and table number.
				if(postId.indexOf('_') > -1 && postId.length() != 13){  //포스트ID가 B2B로 생성된 id로 되었을때
					__PUSH_SEND_HASH__.put("REQ_UID", "AA"+postId+"^"+memberId+"|"+list_table_num);
					__PUSH_SEND_HASH__.put("MSG_UID",(postId).concat("^").concat(memberId));
					__PUSH_SEND_HASH__.put("MEMBER_ID",mId);
					__PUSH_SEND_HASH__.put("MEMBER_ID_SEQ",mIdSeq);
					__PUSH_SEND_HASH__.put("CUST_ID", mId);
				} else {		//포스트ID가 일대다로 생성된 id로 되었을때
					__PUSH_SEND_HASH__.put("REQ_UID", "CC"+postId.substring(0, 13)+"^"+memberId);
					// COMMAND-Center를 통해서 들어온 메시지에서 아래와 같은 휘발성 변수가 오는 경우에는 MSG_UID를 별도로 구분해줘야 함
					// - ${PUSH_TITLE}
					// - ${PUSH_MSG}
					if (
							(prop.getProperty("PUSH_TITLE", "").indexOf("${") >= 0 && prop.getProperty("PUSH_TITLE", "").indexOf("}") >= 0) ||
							(prop.getProperty("PUSH_MSG", "").indexOf("${") >= 0 && prop.getProperty("PUSH_MSG", "").indexOf("}") >= 0)
					   ) {
						__PUSH_SEND_HASH__.put("MSG_UID", (postId.substring(0, 13)).concat("^").concat(sUniKey));
					} else {
						__PUSH_SEND_HASH__.put("MSG_UID", (postId.substring(0, 13)));
					}
					__PUSH_SEND_HASH__.put("CUST_ID", memberId);		// memberId
					__PUSH_SEND_HASH__.put("MEMBER_ID", memberId);				// 회원 ID
					__PUSH_SEND_HASH__.put("TOTAL_TYPE", prop.getProperty("TOTAL_TYPE"));
				}
			}

			__PUSH_SEND_HASH__.put("TOKEN_ID",token);    // 회원 TOKEN
			__PUSH_SEND_HASH__.put("MEMBER_NAME",  _MEMBER_HASH_.getAsString("TMS_M_NAME"    , "") );    // 회원이름
			__PUSH_SEND_HASH__.put("INFO_CP","");

			__PUSH_SEND_HASH__.put("APP_GRP_KEY",prop.getProperty("APP_GRP_KEY"));
			__PUSH_SEND_HASH__.put("APP_GRP_ID",prop.getProperty("APP_GRP_ID"));
			__PUSH_SEND_HASH__.put("DEVICE_ID", deviceId);


			StringBuffer buffer = new StringBuffer( 512 );

			__PUSH_SEND_HASH__.put("CONTENT_TYPE", prop.getProperty("CONTENT_TYPE", "T") );

			Enumeration<?> eNum    = prop.propertyNames();

			// Every schedule property is run through member substitution and added unless it is
			// CONTENT or the key is already set, so the values set above take precedence.
			while( eNum.hasMoreElements() ){
				String key = eNum.nextElement().toString() ;
				String value = prop.getProperty( key ) ;

				buffer.setLength( 0 ) ;

				StringConvertUtil.ConvertString( buffer, value, _MEMBER_HASH_, "${", "}", true, false );


				if( !key.equals( "CONTENT" ) && !__PUSH_SEND_HASH__.containsKey(key)  ) {
					__PUSH_SEND_HASH__.put(  key, StringUtil.trimNull( buffer ) );
				}
			}
			// These puts come after the property loop, so they replace any schedule property of
			// the same name.
			__PUSH_SEND_HASH__.put("POPUP_CONTENT",contentPop);
			__PUSH_SEND_HASH__.put("INAPP_CONTENT",content);
			__PUSH_SEND_HASH__.put("PUSH_KEY","I");
			// A blank or absent PUSH_TTL becomes "1800".
			String pushTtl = "".equals(prop.getProperty("PUSH_TTL", ""))?"1800":prop.getProperty("PUSH_TTL", "");
			__PUSH_SEND_HASH__.put("PUSH_TTL",pushTtl);

			__PUSH_SEND_HASH__.put("SPARE_MINUTE",spareMinute+"");
			__PUSH_SEND_HASH__.put("ROW_ID",rowId);

			// OS, NOTI_FLAG and LIST_TABLE are needed only by the MQ path in work(), which reads
			// them from this map.
			if("Y".equals(activeMqUseYN)){
				__PUSH_SEND_HASH__.put("OS",os);
				__PUSH_SEND_HASH__.put("NOTI_FLAG",notiFlag);
				__PUSH_SEND_HASH__.put("LIST_TABLE",listTable);
			}

			__PUSH_SEND_HASH__.put("ETC1","");
			__PUSH_SEND_HASH__.put("ETC2","");
			__PUSH_SEND_HASH__.put("ETC3","");
			__PUSH_SEND_HASH__.put("ETC4","");
			__PUSH_SEND_HASH__.put("ETC5","");
			__PUSH_SEND_HASH__.put("ETC6","");
			return __PUSH_SEND_HASH__;
		} catch (Exception e) {
			log.error(this.getName(), e);
			throw e;
		}

	}


	@Override
	protected void all_error_process() {
		error_process(RCPT_ARRAY, "all error");
		parsedListAllErrorProcess();
	}
}
