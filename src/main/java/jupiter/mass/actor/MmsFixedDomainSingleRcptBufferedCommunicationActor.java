/*
 * Drains a buffer of recipient spools and registers an MMS in the database for each recipient. It
 * inserts and reads back a contents sequence, inserts one attachment row per configured file under
 * that sequence, then inserts the send row. work() runs these four prepared statements on one
 * connection, commits once per spool, and reports each recipient through success_process or the
 * inherited error_process. setMapping merges recipient array fields, the post's schedule
 * properties and the attachment path list into the instance-level memberHash that the statements
 * bind against. Static configuration, read at class load, chooses the queries, an optional
 * separate database and whether phone numbers are decrypted.
 */
package jupiter.mass.actor;

import com.humuson.tms.constrants.CommonType;

import java.util.Enumeration;
import java.util.HashMap;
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
import pluto.db.eMsResultSet;
import pluto.secure.crypto.CryptoUtil;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

/**
 * The Class MmsFixedDomainSingleRcptBufferedCommunicationActor.
 */
public class MmsFixedDomainSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor {

    /** The Constant log. */
    private static final Logger log                      = LoggerFactory.getLogger(MmsFixedDomainSingleRcptBufferedCommunicationActor.class);

    /** The Constant SEND_TYPE. */
    private static final String SEND_TYPE                = "SEND_TYPE";
    /** The Constant POST_ID. */
    private static final String POST_ID                  = "POST_ID";
    /** The Constant TO_NUMBER. */
    private static final String TO_NUMBER                = "TO_NUMBER";
    /** The Constant FROM_NUMBER. */
    private static final String FROM_NUMBER              = "FROM_NUMBER";

    /** The Constant MMS_ATTACH_FILE_LIST. */
    private static final String MMS_ATTACH_FILE_LIST     = "MMS_ATTACH_FILE_LIST";

    /** The Constant MMS_CONTENTS_SEQ. */
    private static final String MMS_CONTENTS_SEQ         = "MMS_CONTENTS_SEQ";

    /** The enc yn. */
    private static String       encYn                    = null;
    /** The enc key. */
    private static String       encKey                   = null;
    /** The sms module name. */
    private static String       smsModuleName            = null;
    /** The sms db use. */
    private static boolean      smsDbUse                 = false;
    /** The query insert mms send. */
    public static String        queryInsertMmsSend       = null;

    /** The query insert mms content info. */
    public static String        queryInsertMmsContentInfo= null;
    
    /** The query select mms content seq. */
    public static String        querySelectMmsContentSeq = null;
    
    /** The query insert mms content seq. */
    public static String        queryInsertMmsContentSeq = null;

    /** The th_cnt. */
    private static int          th_cnt                   = 0;

    /** The module connection info. */
    private static ConnectInfo  moduleConnectionInfo     = null;

    static {
        // Read once at class load and shared by all instances. encYn must equal "Y" exactly for
        // setMapping to decrypt the phone field; an empty encKey selects the decrypt call without
        // a key.
        encYn = eMsSystem.getProperty("member.info.encrypt.yn", "N");
        encKey = eMsSystem.getProperty("member.info.encrypt.key", "");
        smsModuleName = eMsSystem.getProperty("sms.module.name", "infobank");
        smsDbUse = Boolean.parseBoolean(eMsSystem.getProperty("sms.db.use", "false"));
        // All four queries come from the section named by the upper-cased module name, so
        // sms.module.name "abc" reads them under "ABC".
        queryInsertMmsSend = SqlManager.getQuery(smsModuleName.toUpperCase(), "QUERY_INSERT_MMS_SEND");
        queryInsertMmsContentInfo = SqlManager.getQuery(smsModuleName.toUpperCase(), "QUERY_INSERT_MMS_CONTENTS_INFO");
        querySelectMmsContentSeq = SqlManager.getQuery(smsModuleName.toUpperCase(), "QUERY_SELECT_MMS_CONTENTS_SEQ");
        queryInsertMmsContentSeq = SqlManager.getQuery(smsModuleName.toUpperCase(), "QUERY_INSERT_MMS_CONTENTS_SEQ");

        // A dedicated ConnectInfo exists only when sms.db.use parses as true. Otherwise work()
        // takes a connection from the default pool.
        if (smsDbUse) {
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

    /** The error message. */
    private String      errorMessage    = null;

    /** The member hash. */
    private Map<String, Object> memberHash      = new Hashtable<String, Object>();

    /**
     * Instantiates a new mms fixed domain single rcpt buffered communication actor.
     */
    public MmsFixedDomainSingleRcptBufferedCommunicationActor() throws Exception {

    }

    @Override
    protected void work() throws Exception {
        // Static counter shared across instances. It is incremented once per work() call and used
        // only in debug logs.
        th_cnt++;

        eMsConnection emsConnection = null;
        eMsResultSet     rsSeq = null;
        eMsPreparedStatement pstmtSeq = null;
        eMsPreparedStatement pstmtInSeq = null;
        eMsPreparedStatement pstmtAttach = null;
        
        eMsPreparedStatement pstmt = null;

        try {
            if (smsDbUse) {
                emsConnection = ConnectionPool.getConnection(moduleConnectionInfo);
            } else {
                emsConnection = ConnectionPool.getConnection();
            }
            
            // All four statements are prepared once per work() call and reused for every
            // recipient. Their ${NAME} placeholders bind by key from the map given to each execute
            // call.
            pstmtInSeq = emsConnection.prepareStatement(queryInsertMmsContentSeq, "${", "}");
            pstmtSeq = emsConnection.prepareStatement(querySelectMmsContentSeq, "${", "}");
            pstmtAttach = emsConnection.prepareStatement(queryInsertMmsContentInfo, "${", "}");
            pstmt = emsConnection.prepareStatement(queryInsertMmsSend, "${", "}");

            CURR_STEP = -1;
            // One spool per pass. RCPT_TO is reused if already set, or else popped without
            // waiting. When no spool is left the loop ends, and the outer finally releases every
            // statement and the connection.
            for (;;) {
                if (RCPT_TO == null) {
                    RCPT_TO = INNER_BUFFERED_BIN.popupNoWait();
                }
                if (RCPT_TO == null)
                    break;
                if (log.isDebugEnabled()) {
                    log("pop up:" + RCPT_TO.toString());
                }

                // A spool that cannot be split is skipped here without any error being reported.
                if (splitRcptInfo() == null) {
                    if (log.isDebugEnabled()) {
                        log("split fail continue");
                    }
                    continue;
                }

                log.debug("MMS 1TO1 - START : [th_cnt]: {} / [size]: {}", th_cnt, PARSED_RCPT_INFO.size());

                int i = 0;
                try {
                    // Auto-commit is off so that the sequence, attachment and send rows for a
                    // whole spool commit together in the finally below.
                    emsConnection.setAutoCommit(false);

                    long time = System.currentTimeMillis();

                    while (PARSED_RCPT_INFO.size() > 0) {
                        log.debug("[cnt]: {}", i++);
                        // Records are taken from the front. One that fails parseRcptInfo is
                        // dropped before any database row is written for it.
                        Object nextSpool = PARSED_RCPT_INFO.removeFirst();

                        /*
                         * - Parse Process Start
                         */
                        if (!parseRcptInfo(nextSpool)) {
                            if (log.isDebugEnabled()) {
                                log("parseRcptInfo fail continue");
                            }
                            continue;
                        }
                        /* - Parse Process End */

                        /*
                         * - Throttling option is enable
                         */
                        if (connection_delay > 0) {
                            try {
                                // Optional throttle of connection_delay milliseconds per parsed
                                // recipient. An interrupt is ignored.
                                Thread.sleep(connection_delay);
                            } catch (Exception e) {
                            }
                        }

                        /*
                         * - Start Process
                         */
                        start_process(RCPT_ARRAY);
                        /* - Start Process End */

                        try {
                            // Order matters here. The sequence insert runs with no parameters,
                            // then the select reads the value back, and putToMap loads that row
                            // into memberHash before setMapping runs. Because those keys are
                            // already present, setMapping's schedule loop skips any schedule
                            // property with the same name.
                            pstmtInSeq.executeUpdate(null);
                            
                            rsSeq = pstmtSeq.executeQuery(null);
                            
                            if ( rsSeq.next() ){
                                rsSeq.putToMap(memberHash, true);
                            }                            

                            // The return value is not used. On failure, setMapping logs and
                            // returns null, and any entries it put before failing remain in
                            // memberHash. A failure before the attachment list was stored then
                            // shows up as the missing-attachment exception below.
                            setMapping(RCPT_ARRAY);
                            log.debug("MMS MEMBER HASH: {}", memberHash);

                            String[] mmsAttachFileList = (String[])memberHash.get(MMS_ATTACH_FILE_LIST);

                            // Zero attachments throws, whether MMS_ATTACH_CNT was "0" or absent or
                            // the list was never stored. The catch below then reports this
                            // recipient as failed, and no send row is written.
                            if (mmsAttachFileList == null || mmsAttachFileList.length < 1 ) {
                                log.error("ERROR MMS ATTACH FILE IS NOT EXIST. {}", memberHash);
                                throw new Exception("ERROR MMS ATTACH FILE IS NOT EXIST");
                            }
                            
                            Map<String, String> mmsAttachFileMap = new HashMap<String, String>();
                            // One map is reused for all of this recipient's attachments. The
                            // contents sequence stays fixed while ATTACH_FILE_SEQ and the file
                            // name are overwritten per file, so two paths bind as seq "1" and then
                            // "2".
                            mmsAttachFileMap.put(MMS_CONTENTS_SEQ, (String)memberHash.get(MMS_CONTENTS_SEQ));
                            
                            int mmsAttachFileSeq = 0;
                            int insertedAttachFileCount = 0;
                            for ( String mmsAttachFile : mmsAttachFileList ) {
                                mmsAttachFileSeq++;
                                
                                mmsAttachFileMap.put("ATTACH_FILE_SEQ", String.valueOf(mmsAttachFileSeq));
                                mmsAttachFileMap.put("MMS_ATTACH_FILE_NAME", mmsAttachFile);
                                
                                insertedAttachFileCount += pstmtAttach.executeUpdate(mmsAttachFileMap);
                            }
                                                                                   
                            // The send row is inserted only if at least one attachment row went
                            // in. The count sums the update counts of all attachment inserts, so
                            // two files with only one accepted still total 1 and the send row
                            // proceeds.
                            if (insertedAttachFileCount > 0) {
                                if (pstmt.executeUpdate(memberHash) > 0) {
                                    success_process(RCPT_ARRAY);
                                } else {
                                    errorMessage = "MMS QUE INSERT CNT IS 0";
                                    error_process(RCPT_ARRAY);
                                }
                            } else {
                                errorMessage = "MMS ATTACH FILE INSERT CNT IS 0";
                                error_process(RCPT_ARRAY);
                            }
                            
                            
                        } catch (Exception e) {
                            // Any exception in this recipient's chain, including the
                            // missing-attachment case, becomes errorMessage and is reported for
                            // this recipient only. Rows already inserted for this recipient stay
                            // in the open transaction.
                            errorMessage = e.toString();
                            error_process(RCPT_ARRAY);
                            log.error("MMS INSERT ERROR", e);
                        } finally {
                            // Clearing per recipient removes the previous sequence row, attachment
                            // list and schedule keys before the next recipient is mapped.
                            memberHash.clear();
                        }
                    }

                    log.debug("MMS 1TO1 - END : [th_cnt]: {} / [size]: {} / [loop_time]: {}", th_cnt, PARSED_RCPT_INFO.size(),
                              System.currentTimeMillis() - time + "ms");
                } catch (Exception e) {
                    // Reached only for exceptions outside the per-recipient try, such as from
                    // parseRcptInfo or start_process. The while loop stops and the remaining
                    // records stay in PARSED_RCPT_INFO.
                    emsConnection.rollback();
                    log.error("MMS 1TO1 - ROLLBACK!!! MMS 등록 오류", e);
                } finally {
                    if (emsConnection != null) {
                        log.debug("MMS 1TO1 - COMMIT TRUE : [th_cnt]: {} / [size]: {}", th_cnt, PARSED_RCPT_INFO.size());
                        // Runs after every spool, rolled back or not, and restores auto-commit for
                        // the next spool.
                        emsConnection.commit();
                        emsConnection.setAutoCommit(true);
                    }
                }
            }
        } finally {
            // The last result set, every statement and the connection are released even when an
            // exception escapes the loop.
            if (rsSeq != null) rsSeq.close();
            if (pstmtSeq != null) pstmtSeq.close();
            if (pstmtInSeq != null) pstmtInSeq.close();
            if (pstmtAttach != null) pstmtAttach.close();
            if (pstmt != null) pstmt.close();
            if (emsConnection != null) emsConnection.destroy();
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * jupiter.mass.actor.AbstractSingleRcptCommunicationActor#success_process
     * (java.lang.String[])
     */
    @Override
    public void success_process(String[] rcptArray) {
        // Success is logged with fixed codes and level 2. Failures go to the inherited
        // error_process, since this class does not override it.
        resultLog(rcptArray, "54", "10", "250 MMS Message accepted for send", (short) 2);
    }

    /**
     * Sets the mapping.
     * 
     * @param rcptArray
     *            the rcpt array
     * @return the map< string,
     *         object>
     * @throws Exception
     *             the exception
     */
    public Map<String, Object> setMapping(String[] rcptArray) throws Exception {
        String sendType = null;
        String postId = null;
        String memberId = null;
        String toNumber = null;
        String content = null;
        String listTable = null;

        try {
            // Fixed positions in the parsed recipient array: 0 send type, 1 post id, 2 member id,
            // 4 content, 10 list table, and 3 or 11 for the phone number. An array shorter than 11
            // throws here, and setMapping returns null.
            sendType = rcptArray[0];
            postId = rcptArray[1];
            memberId = rcptArray[2];
            content = rcptArray[4];
            listTable = rcptArray[10];

            if (encYn.equals("Y")) {
                // With encryption on, index 11 is decrypted with the TELNO_ENCR setting. encKey is
                // passed only when it is non-empty.
                toNumber = rcptArray[11];
                if (encKey.equals("")) {
                    memberHash.put(TO_NUMBER, CryptoUtil.decrypt(toNumber, "TELNO_ENCR"));
                } else {
                    memberHash.put(TO_NUMBER, CryptoUtil.decrypt(toNumber, "TELNO_ENCR", encKey));
                }
            } else {
                toNumber = rcptArray[3];
                memberHash.put(TO_NUMBER, toNumber);
            }

            memberHash.put(POST_ID, postId);
            memberHash.put("MEMBER_ID", memberId);
            memberHash.put("CONTENT", content);
            memberHash.put("LIST_TABLE", listTable);

            ContentInfo sendContentInfo = ContentInfoManager.getContentInfo(postId);
            Properties scheduleInfoProp = sendContentInfo.getScheduleInfo();

            // 테스트 MMS 발송시, WEB 테스트 발송.
            String sendState = scheduleInfoProp.getProperty("SEND_STATE", "");
            // The checks run in order, so a TEST or WFTEST schedule wins even for post id "12_3".
            // Otherwise, an underscore in the post id or send type AUTORESEND gives AUTO, and
            // anything else is CAMP.
            if (sendState.equals("TEST") || sendState.equals("WFTEST")) {
                memberHash.put(SEND_TYPE, CommonType.TEST.getCode());
            } else if (postId.indexOf("_") > -1 || sendType.equals("AUTORESEND")) {
                // 자동발송 및 재발송 건
                memberHash.put(SEND_TYPE, CommonType.AUTO.getCode());
            } else {
                // 캠페인 발송
                memberHash.put(SEND_TYPE, CommonType.CAMP.getCode());
            }
            
            // MMS_ATTACH_CNT gives how many MMS_ATTACH_PATH_n properties to read, numbered from 1.
            // A count of 2 fills slots 0 and 1 from MMS_ATTACH_PATH_1 and MMS_ATTACH_PATH_2, and a
            // missing path leaves null in its slot. A non-numeric or negative count throws, which
            // makes setMapping return null.
            int mmsAttachFileCount = Integer.parseInt(scheduleInfoProp.getProperty("MMS_ATTACH_CNT", "0"));
            String[] mmsAttachFileList = new String[mmsAttachFileCount];
            
            for ( int i = 1; i <= mmsAttachFileCount; i++) {
                mmsAttachFileList[i-1] = scheduleInfoProp.getProperty("MMS_ATTACH_PATH_" + i);
            }
            
            // The list is stored in the map as a String[], which is why memberHash holds Object
            // values. work() reads it back by this key.
            memberHash.put(MMS_ATTACH_FILE_LIST, mmsAttachFileList);

            StringBuffer buffer = new StringBuffer(512);
            // Every schedule property except CONTENT and keys already present is added after
            // ${...} expansion against _MEMBER_HASH_. This way, recipient fields, the sequence row
            // and the attachment list are never replaced by a schedule entry with the same name.
            for (Enumeration<?> eNum = scheduleInfoProp.propertyNames(); eNum.hasMoreElements();) {
                String key = eNum.nextElement().toString();
                String value = scheduleInfoProp.getProperty(key);
                buffer.setLength(0);
                StringConvertUtil.ConvertString(buffer, value, _MEMBER_HASH_, "${", "}", true, false);

                if (!key.equals("CONTENT") && !memberHash.containsKey(key)) {
                    memberHash.put(key, StringUtil.trimNull(buffer));
                }
            }

            // These four are then set unconditionally from the raw schedule values. This overrides
            // any expanded copy, and each defaults to empty when absent.
            memberHash.put(FROM_NUMBER, scheduleInfoProp.getProperty(FROM_NUMBER, ""));
            memberHash.put("USER_ID", scheduleInfoProp.getProperty("USER_ID", ""));
            memberHash.put("USER_DEPT", scheduleInfoProp.getProperty("USER_DEPT", ""));
            memberHash.put("SMS_ID", scheduleInfoProp.getProperty("SMS_ID", ""));
        } catch (Exception e) {
            log.error("ERROR MMS setMapping", e);
            // Failures are logged and become a null return rather than an exception. Any partly
            // filled entries stay in memberHash until work() clears it.
            return null;
        }

        return memberHash;
    }

    /*
     * (non-Javadoc)
     * @see
     * jupiter.mass.actor.AbstractSingleRcptCommunicationActor#all_error_process
     * ()
     */
    @Override
    protected void all_error_process() {
        // Reports the current recipient through the inherited error_process, then passes the
        // remaining parsed records to parsedListAllErrorProcess.
        error_process(RCPT_ARRAY);
        parsedListAllErrorProcess();
    }

}
