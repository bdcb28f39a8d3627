/*
 * Drains a buffer of recipient spools and, for each recipient, inserts one LMS send row into a
 * database queue table through a named-parameter statement. work() pops a spool and splits it into
 * parsed records. Inside one transaction per spool, it parses each record, fills the
 * instance-level memberHash via setMapping, runs the insert and reports the outcome through
 * resultLog. setMapping merges recipient array fields with the post's schedule properties from
 * ContentInfoManager and picks the send type. Static configuration, read once at class load,
 * chooses the query, an optional separate database, and whether phone numbers arrive encrypted.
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
 * The Class LmsFixedDomainSingleRcptBufferedCommunicationActor.
 */
public class LmsFixedDomainSingleRcptBufferedCommunicationActor extends AbstractSingleRcptCommunicationActor {

    /** The Constant log. */
    private static final Logger log                    = LoggerFactory.getLogger(LmsFixedDomainSingleRcptBufferedCommunicationActor.class);

    /** The Constant SEND_TYPE. */
    private static final String SEND_TYPE              = "SEND_TYPE";

    /** The Constant POST_ID. */
    private static final String POST_ID                = "POST_ID";

    /** The Constant TO_NUMBER. */
    private static final String TO_NUMBER              = "TO_NUMBER";

    /** The Constant FROM_NUMBER. */
    private static final String FROM_NUMBER            = "FROM_NUMBER";

    /** The enc yn. */
    private static String       encYn                  = null;

    /** The enc key. */
    private static String       encKey                 = null;

    /** The sms module name. */
    private static String       smsModuleName          = null;

    /** The sms db use. */
    private static boolean      smsDbUse               = false;

    /** The query insert lms send. */
    public static String        queryInsertLmsSend     = null;

    /** The th_cnt. */
    private static int          th_cnt                 = 0;

    /** The module connection info. */
    private static ConnectInfo  moduleConnectionInfo   = null;

    static {
        // Class-load configuration shared by all instances. encYn must be exactly "Y" for
        // setMapping to read and decrypt the encrypted phone field; any other value, including the
        // default "N", uses the plain field. An empty encKey selects the decrypt call without an
        // explicit key.
        encYn = eMsSystem.getProperty("member.info.encrypt.yn", "N");
        encKey = eMsSystem.getProperty("member.info.encrypt.key", "");
        smsModuleName = eMsSystem.getProperty("sms.module.name", "infobank");
        smsDbUse = Boolean.parseBoolean(eMsSystem.getProperty("sms.db.use", "false"));
        // The query is looked up under the upper-cased module name, so sms.module.name "abc" reads
        // QUERY_INSERT_LMS_SEND from the "ABC" section. It stays fixed for the life of the class.
        queryInsertLmsSend = SqlManager.getQuery(smsModuleName.toUpperCase(), "QUERY_INSERT_LMS_SEND");
        // A dedicated ConnectInfo is built only when sms.db.use parses as true. Otherwise
        // moduleConnectionInfo stays null and work() takes a connection from the default pool.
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
    private String      errorMessage   = null;

    /** The member hash. */
    private Map<String, String> memberHash = new Hashtable<String, String>();

    /**
     * Instantiates a new lms fixed domain single rcpt buffered communication actor.
     */
    public LmsFixedDomainSingleRcptBufferedCommunicationActor() throws Exception {

    }

    @Override
    protected void work() throws Exception {
        // Static counter shared by every instance. It is incremented once per work() call and
        // appears only in the debug log lines below.
        th_cnt++;

        eMsConnection emsConnection = null;
        eMsPreparedStatement pstmt = null;

        try {
            if (smsDbUse) {
                emsConnection = ConnectionPool.getConnection(moduleConnectionInfo);
            } else {
                emsConnection = ConnectionPool.getConnection();
            }

            // The statement is prepared once per work() call and reused for every recipient. Its
            // ${NAME} placeholders bind by key from the map passed to executeUpdate.
            pstmt = emsConnection.prepareStatement(queryInsertLmsSend, "${", "}");

            CURR_STEP = -1;
            // Each pass handles one spool. RCPT_TO is kept if already set; otherwise the next
            // spool is taken from the buffer without waiting. When none is available the loop
            // ends, and the outer finally releases the statement and connection.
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

                log.debug("LMS 1TO1 - START : [th_cnt]: {} / [size]: {}", th_cnt, PARSED_RCPT_INFO.size());

                int i = 0;
                try {
                    // Auto-commit is switched off so that all inserts for one spool commit
                    // together in the finally block below. Per-recipient failures are caught
                    // inside the while loop and do not end the batch.
                    emsConnection.setAutoCommit(false);

                    long time = System.currentTimeMillis();

                    while (PARSED_RCPT_INFO.size() > 0) {
                        log.debug("[cnt]: {}", i++);
                        // Records are consumed from the front, so PARSED_RCPT_INFO is empty when
                        // the loop ends normally. A record that fails parseRcptInfo is dropped
                        // without a send row.
                        Object nextSpool = PARSED_RCPT_INFO.removeFirst();

                        /*
                         * - Parse Process Start
                         */
                        if (!parseRcptInfo(nextSpool)) {
                            if (log.isDebugEnabled()) {
                                log("parseRcptInfo fail continue");
                            }
                            continue;
                        } /* - Parse Process End */

                        /*
                         * - Throttling option is enable
                         */
                        if (connection_delay > 0) {
                            try {
                                // Optional throttle: each parsed recipient waits connection_delay
                                // milliseconds before its insert. An interrupt is ignored and
                                // processing continues.
                                Thread.sleep(connection_delay);
                            } catch (Exception e) {
                            }
                        }

                        /*
                         * - Start Process
                         */
                        start_process(RCPT_ARRAY); /* - Start Process End */

                        /*
                         * - LMS Query Execute
                         */
                        try {
                            // setMapping fills the shared memberHash in place, and that same map
                            // is passed to executeUpdate.
                            setMapping(RCPT_ARRAY);
                            log.debug("MEMBER HASH: {}", memberHash);

                            // An update count of zero counts as failure and gets its own message
                            // for error_process. Success is reported here, before the spool's
                            // commit in the outer finally.
                            if (pstmt.executeUpdate(memberHash) > 0) {
                                success_process(RCPT_ARRAY);
                            } else {
                                errorMessage = "LMS QUE INSERT CNT IS 0";
                                error_process(RCPT_ARRAY);
                            }
                        } catch (Exception e) {
                            // Any exception from mapping or insert becomes the error text for this
                            // recipient only, and the loop moves on to the next record.
                            errorMessage = e.toString();
                            error_process(RCPT_ARRAY);
                            log.error("LMS INSERT ERROR", e);
                        } finally {
                            // Clearing after every recipient stops one recipient's keys, including
                            // copied schedule properties, from carrying into the next mapping.
                            // This matters because setMapping skips keys that are already present.
                            memberHash.clear();
                        }
                    }

                    log.debug("LMS 1TO1 - END : [th_cnt]: {} / [size]: {} / [loop_time]: {}", th_cnt, PARSED_RCPT_INFO.size(),
                              System.currentTimeMillis() - time + "ms");

                } catch (Exception e) {
                    // Reached only for exceptions outside the per-recipient try, such as from
                    // parseRcptInfo or start_process. The while loop stops and the remaining
                    // records stay in PARSED_RCPT_INFO.
                    emsConnection.rollback();
                    log.error("LMS 1TO1 - ROLLBACK!!! LMS 등록 오류", e);
                } finally {
                    if (emsConnection != null) {
                        log.debug("LMS 1TO1 - COMMIT TRUE : [th_cnt]: {} / [size]: {}", th_cnt, PARSED_RCPT_INFO.size());

                        // Runs after every spool, including one that was rolled back, and restores
                        // auto-commit before the next pop.
                        emsConnection.commit();
                        emsConnection.setAutoCommit(true);
                    }
                }
            }
        } finally {
            if (pstmt != null) {
                // The statement is closed and the connection destroyed even when an exception
                // escapes the loop.
                pstmt.close();
            }
            if (emsConnection != null) {
                emsConnection.destroy();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * jupiter.mass.actor.AbstractSingleRcptCommunicationActor#success_process
     * (java.lang.String[])
     */
    @Override
    protected void success_process(String[] rcptArray) {
        // Success rows are logged with fixed codes and level 2, whatever sendState holds.
        resultLog(rcptArray, "54", "10", "250 LMS Message accepted for send", (short) 2);
    }

    /*
     * (non-Javadoc)
     * @see
     * jupiter.mass.actor.AbstractSingleRcptCommunicationActor#error_process(
     * java.lang.String[])
     */
    @Override
    protected void error_process(String[] rcptArray) {
        // The message carries the text of the last caught exception, or of a zero insert count. The
        // return code and log level come from sendState.
        resultLog(rcptArray, "55", sendState.getRETURN_CODE(), "LMS fail " + errorMessage, sendState.getLogLevel());
    }

    /**
     * Sets the mapping.
     * 
     * @param rcptArray
     *            the rcpt array
     * @return the member map
     * @throws Exception
     *             the exception
     */
    public Map<String, String> setMapping(String[] rcptArray) throws Exception {
        String sendType = null;
        String postId = null;
        String memberId = null;
        String toNumber = null;
        String content = null;
        String listTable = null;
        String rowId = null;

        try {
            // Fixed positions in the parsed recipient array: 0 send type, 1 post id, 2 member id,
            // 4 content, 10 list table, 12 row id, and 3 or 11 for the phone number. An array
            // shorter than 13 throws here, and the exception is logged and rethrown.
            sendType = rcptArray[0];
            postId = rcptArray[1];
            memberId = rcptArray[2];
            content = rcptArray[4];
            listTable = rcptArray[10];
            rowId = rcptArray[12];

            if (encYn.equals("Y")) {
                // With encryption on, the phone number comes from index 11 and is decrypted with
                // the TELNO_ENCR setting. encKey is added only when one is configured.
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
            memberHash.put("ROW_ID", rowId);

            // The post's schedule properties drive the send type, the extra query parameters and
            // the sender fields below.
            ContentInfo sendContentInfo = ContentInfoManager.getContentInfo(postId);
            Properties scheduleInfoProp = sendContentInfo.getScheduleInfo();

            // 테스트 메일 발송시, WEB 테스트 발송.
            String sendState = scheduleInfoProp.getProperty("SEND_STATE", "");
            // The checks run in order, so a TEST or WFTEST schedule wins even for post id "12_3".
            // With no SEND_STATE, "12_3" is AUTO because of the underscore, and post id "123" with
            // any send type other than AUTORESEND is CAMP.
            if (sendState.equals("TEST") || sendState.equals("WFTEST")) {
                memberHash.put(SEND_TYPE, CommonType.TEST.getCode());
            } else if (postId.indexOf("_") > -1 || sendType.equals("AUTORESEND")) {
                // 자동발송 및 재발송 건
                memberHash.put(SEND_TYPE, CommonType.AUTO.getCode());
            } else {
                // 캠페인 발송
                memberHash.put(SEND_TYPE, CommonType.CAMP.getCode());
            }

            StringBuffer buffer = new StringBuffer(512);
            // Every schedule property is added after ${...} expansion against _MEMBER_HASH_,
            // except CONTENT and keys already set above. As a result, recipient values such as
            // POST_ID or TO_NUMBER are never replaced by a schedule entry of the same name.
            for (Enumeration<?> eNum = scheduleInfoProp.propertyNames(); eNum.hasMoreElements();) {
                String key = eNum.nextElement().toString();
                String value = scheduleInfoProp.getProperty(key);
                buffer.setLength(0);
                StringConvertUtil.ConvertString(buffer, value, _MEMBER_HASH_, "${", "}", true, false);

                if (!key.equals("CONTENT") && !memberHash.containsKey(key)) {
                    memberHash.put(key, StringUtil.trimNull(buffer));
                }
            }

            // These four keys are then set unconditionally from the raw schedule values. This
            // replaces any expanded copy from the loop, and each defaults to an empty string when
            // absent.
            memberHash.put(FROM_NUMBER, scheduleInfoProp.getProperty(FROM_NUMBER, ""));
            memberHash.put("USER_ID", scheduleInfoProp.getProperty("USER_ID", ""));
            memberHash.put("USER_DEPT", scheduleInfoProp.getProperty("USER_DEPT", ""));
            memberHash.put("SMS_ID", scheduleInfoProp.getProperty("SMS_ID", ""));

        } catch (Exception e) {
            // Any failure, including a null content info, is logged and thrown. Entries put
            // before the failure remain in memberHash.
            log.error("ERROR setMapping.", e);
            throw e;
        }

        // Returns the same instance-level map that work() binds and then clears.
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
        // Reports the current recipient first, then passes the remaining parsed records to
        // parsedListAllErrorProcess. errorMessage holds whatever the last failure set, or null if
        // nothing has failed.
        error_process(RCPT_ARRAY);
        parsedListAllErrorProcess();
    }

}
