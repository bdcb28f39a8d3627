/*
 * Pulls SMS send results from a result table, which may live on a separate SMS database, applies
 * each row through a campaign or auto updater, and then writes per-post summary counts back with
 * an update statement. execute runs execute_init to open connections and statements, then
 * execute_main, which runs update_process; releaseResource closes everything afterwards.
 * update_process fills the two POST_ID-keyed tables, and schdSummary reads them and empties them,
 * so setTaskProperty must run before execute to supply the task properties.
 */
package jupiter.mass.log.updator;

import com.humuson.tms.constrants.CommonType;

import java.util.Enumeration;
import java.util.Hashtable;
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
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

public class SmsUpdator extends Task {

    private static final Logger log       = LoggerFactory.getLogger(SmsUpdator.class);

    private eMsConnection  SOURCE_CONNECTION            = null;
    /**
     * Opened only when use.other.db is true; otherwise it stays null and both module statements
     * are created on SOURCE_CONNECTION instead.
     */
    private eMsConnection  moduleConnection              = null;

    private eMsStatement   TMS_SMS_SELECT_STMT         = null;
    private eMsStatement   MODULE_SMS_SELECT_STMT      = null;
    private eMsStatement   MODULE_SMS_UPDATE_STMT      = null;

    private String         QUERY_SELECT_TARGET_SMS_LIST_TABLE       = null;
    private String         QUERY_TARGET_SMS_RESULT_QUERY       = null;
    private String         QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY       = null;

    private String         QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO       = null;

    private String         THREAD_ID             = null;

    /**
     * Per-run tallies keyed by trimmed POST_ID, campaign rows in this table and auto-channel rows
     * in the next; execute_init clears both and schdSummary empties each after writing it.
     */
    private Hashtable<String, ScheduleTblBean> CAMP_SCHEDULE_PPT   = new Hashtable<String, ScheduleTblBean>();
    private Hashtable<String, ScheduleTblBean> AUTO_SCHEDULE_PPT   = new Hashtable<String, ScheduleTblBean>();

    /**
     * Built once at class load from the sms.db.* system properties and shared by every instance.
     */
    private static ConnectInfo connectInfo = new ConnectInfo();

    static {
        connectInfo.setDRIVER(eMsSystem.getProperty("sms.db.driver"));
        connectInfo.setDB_URL(eMsSystem.getProperty("sms.db.url"));
        connectInfo.setDB_UID(eMsSystem.getProperty("sms.db.id"));
        connectInfo.setDB_PASS(eMsSystem.getProperty("sms.db.pass"));

        connectInfo.setDB_INIT_QUERY(eMsSystem.getProperty("sms.db.init"));
        connectInfo.setDB_BASE_CHARSET(eMsSystem.getProperty("sms.db.base.charset"));
        connectInfo.setDB_OUT_CHARSET(eMsSystem.getProperty("sms.db.out.charset"));
        connectInfo.setDB_IN_CHARSET(eMsSystem.getProperty("sms.db.in.charset"));
    }

    /**
     * The templates carry ${NAME} placeholders that are filled at run time from a Properties map
     * or a bean's elements.
     */
    public SmsUpdator() {
        QUERY_SELECT_TARGET_SMS_LIST_TABLE       = SqlManager.getQuery("COMMON_UPDATE", "QUERY_SELECT_TARGET_SMS_LIST_TABLE");
        QUERY_TARGET_SMS_RESULT_QUERY       = SqlManager.getQuery("COMMON_UPDATE", "QUERY_TARGET_SMS_RESULT_QUERY");
        QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY = SqlManager.getQuery("MASS_UPDATE", "QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY");
        QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO = SqlManager.getQuery("AUTO_UPDATE", "QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO");
    }

    /**
     * THREAD_ID keeps task IDs distinct, so THREAD_ID "2" yields the task ID "SmsUpdator_2".
     */
    public void setTaskProperty(Properties prop) {
        this.TASK_PROPERTY = prop;
        setName("SmsUpdator");
        setTaskID("SmsUpdator_"+this.TASK_PROPERTY.getProperty("THREAD_ID"));

        THREAD_ID = this.TASK_PROPERTY.getProperty("THREAD_ID");
    }

    /**
     * Every Throwable is logged and swallowed here, and releaseResource still runs even if
     * execute_init stopped partway, which is why it checks each handle for null.
     */
    public void execute() {
        if (log.isDebugEnabled()) {
            log.debug("CALL SmsUpdator===> execute()");
        }

        try {
            execute_init();
            execute_main();
        } catch (Throwable thw) {
            log.error("SmsUpdator CALL execute() ERROR", thw);
            thw.printStackTrace();
        } finally {
            releaseResource();
        }
    }

    protected void execute_init() throws Throwable {
        if (log.isDebugEnabled()) {
            log.debug("CALL SmsUpdator===> execute_init()");
        }

        // parseBoolean yields true only for "true" in any letter case, so a missing or misspelled
        // value keeps everything on the pooled source connection.
        Boolean useOtherDb = Boolean.parseBoolean(TASK_PROPERTY.getProperty("use.other.db", "false"));

        if(useOtherDb){
            moduleConnection = ConnectionPool.getConnection(connectInfo);

            MODULE_SMS_SELECT_STMT = moduleConnection.createStatement();
            MODULE_SMS_UPDATE_STMT = moduleConnection.createStatement();
        }

        SOURCE_CONNECTION = ConnectionPool.getConnection();

        // Falls back to the source connection when no separate SMS database is configured.
        if(MODULE_SMS_SELECT_STMT == null){
            MODULE_SMS_SELECT_STMT = SOURCE_CONNECTION.createStatement();
        }

        if(MODULE_SMS_UPDATE_STMT == null){
            MODULE_SMS_UPDATE_STMT = SOURCE_CONNECTION.createStatement();
        }

        // Clears leftovers so counts from an earlier run are not summarized again.
        CAMP_SCHEDULE_PPT.clear();
        AUTO_SCHEDULE_PPT.clear();

        TMS_SMS_SELECT_STMT = SOURCE_CONNECTION.createStatement();
    }

    protected void releaseResource() {
        if (log.isDebugEnabled()) {
            log.debug("CALL SMSUpdator===> releaseResource()");
        }

        if (MODULE_SMS_SELECT_STMT != null) MODULE_SMS_SELECT_STMT.close();
        if (MODULE_SMS_UPDATE_STMT != null) MODULE_SMS_UPDATE_STMT.close();
        // These must be nulled because execute_init decides whether to create them on
        // SOURCE_CONNECTION by testing for null; a closed statement left here would be reused on
        // the next run.
        MODULE_SMS_SELECT_STMT = null;
        MODULE_SMS_UPDATE_STMT = null;
        if (TMS_SMS_SELECT_STMT != null) TMS_SMS_SELECT_STMT.close();
        if (SOURCE_CONNECTION != null) SOURCE_CONNECTION.close();
        if (moduleConnection != null) moduleConnection.close();

    }

    protected void execute_main() throws Throwable {
        if (log.isDebugEnabled()) {
            log.debug("CALL SMSUpdator===> execute_main()");
        }

        // A missing SMS_LIST_TABLE becomes an empty string, which is what fills ${SMS_LIST_TABLE}
        // in the queries.
        update_process(TASK_PROPERTY.getProperty("SMS_LIST_TABLE",""));
    }

    public void update_process(String list_table) throws Exception {
        eMsResultSet moduleSmsResult = null;
        SmsAutoUpdator autoUpt = new SmsAutoUpdator();
        SmsCampUpdator campUpt = new SmsCampUpdator();

        Properties resultQueryProp = new Properties();
        resultQueryProp.setProperty("SMS_LIST_TABLE", list_table);
        // MAX_ID and MIN_ID must be present in the task properties, because Properties rejects a
        // null value and the exception would escape before the try block.
        resultQueryProp.setProperty("MAX_ID", TASK_PROPERTY.getProperty("MAX_ID"));
        resultQueryProp.setProperty("MIN_ID", TASK_PROPERTY.getProperty("MIN_ID"));

        ScheduleTblBean stBean = null;
        ScheduleTblBean autoStBean = null;

        try {
            moduleSmsResult = MODULE_SMS_SELECT_STMT.executeQuery(QUERY_TARGET_SMS_RESULT_QUERY,
                                                                   resultQueryProp, "${", "}");

            // Both updaters are prepared for this list table before the loop and released in the
            // finally block.
            campUpt.init_con(list_table);
            autoUpt.init_con(list_table);

            while (moduleSmsResult.next()) {
            	Properties smsSendResultValue = new Properties();
            	smsSendResultValue.setProperty("SMS_LIST_TABLE", list_table);
            	moduleSmsResult.putToMap(smsSendResultValue, false);

                String postId = smsSendResultValue.getProperty("POST_ID").trim();

                // Auto-channel rows take this branch, which always ends in continue; every other
                // channel type falls through to the campaign path below.
                if (smsSendResultValue.getProperty("CHANNEL_TYPE").equals(CommonType.AUTO.getCode())) { 
                	
                    // POST_ID is split at its first underscore, so "AB_7" gives WORKDAY "AB" and
                    // SEQNO "7", and "A_B_C" gives "A" and "B_C"; a POST_ID with no underscore is
                    // skipped without being updated or counted.
                    int posPostId = postId.indexOf("_");

                    if(posPostId < 0){
                        continue;
                    }

                    String workDay = postId.substring(0, posPostId);
                    String seqNo  = postId.substring(posPostId+1);

                    smsSendResultValue.setProperty("WORKDAY", workDay);
                    smsSendResultValue.setProperty("SEQNO", seqNo);

					// MEMBER_ID is split the same way, so "M9_2" gives M_ID "M9" and M_ID_SEQ "2";
					// a row without an underscore here is skipped too.
					String tempMemberId = smsSendResultValue.getProperty("MEMBER_ID").trim();
                    int posMemberId = tempMemberId.indexOf("_");

                    if(posMemberId < 0){
                        continue;
                    }
					   
                    String memberId = tempMemberId.substring(0, posMemberId);					   
                    String memberIdSeq  = tempMemberId.substring(posMemberId+1);

                    smsSendResultValue.put("M_ID", memberId);
                    smsSendResultValue.put("M_ID_SEQ", memberIdSeq);

                    // A row whose update throws is logged and not counted, so the summary reflects
                    // only rows that were applied.
                    try {
                        autoUpt.update(smsSendResultValue, list_table);
                    } catch (Exception e) {
                        log.error("[ERROR] SmsUpdator auto update " + smsSendResultValue, e);
                        continue;
                    }

                    autoStBean = AUTO_SCHEDULE_PPT.get(postId);

                    if (autoStBean == null) {
                        autoStBean = new ScheduleTblBean(postId);
                        AUTO_SCHEDULE_PPT.put(postId, autoStBean);
                    }

                    // A non-numeric FAIL_CNT throws NumberFormatException, which the outer catch
                    // handles by abandoning the remaining rows and both summaries.
                    int failCnt = Integer.parseInt(smsSendResultValue.getProperty("FAIL_CNT"));

                    // Each row adds one push, and a row with any failure adds exactly one fail
                    // plus its error code, so FAIL_CNT 3 still adds a single fail.
                    if (failCnt > 0) {
                        autoStBean.addFailCnt();
                        autoStBean.addErrorCnt(smsSendResultValue.getProperty("ERROR_CODE"));
                    }

                    autoStBean.addPush();
                    continue;
                }

                try {
                    campUpt.update(smsSendResultValue, list_table);
                } catch (Exception e) {
                    log.error("[ERROR] SmsUpdator camp update " + smsSendResultValue, e);
                    continue;
                }

                stBean = CAMP_SCHEDULE_PPT.get(postId);

                if (stBean == null) {
                    stBean = new ScheduleTblBean(postId);
                    CAMP_SCHEDULE_PPT.put(postId, stBean);
                }

                int failCnt = Integer.parseInt(smsSendResultValue.getProperty("FAIL_CNT"));

                if (failCnt > 0) {
                    stBean.addFailCnt();
                    stBean.addErrorCnt(smsSendResultValue.getProperty("ERROR_CODE"));
                }

                stBean.addPush();
            }

            // Summaries are written only after all rows are processed; campaign tallies go out
            // under the MASS code.
            if (!CAMP_SCHEDULE_PPT.isEmpty()) {
                schdSummary(CAMP_SCHEDULE_PPT, CommonType.MASS.getCode());
            }

            if (!AUTO_SCHEDULE_PPT.isEmpty()) {
                schdSummary(AUTO_SCHEDULE_PPT, CommonType.AUTO.getCode());
            }

        } catch (Exception e) {
            log.error("[ERROR] SmsUpdator update_process()", e);
        } finally {
            // Runs whether or not the loop failed, so the result set and both updaters are always
            // released.
            if (moduleSmsResult != null) moduleSmsResult.close();

            campUpt.release();
            autoUpt.release();
        }
    }

    /**
     * For each bean, fills a summary template with the bean's elements for the given type and
     * executes it on the module update statement. The auto template is used only when type equals
     * the literal "AUTO". An exception stops the remaining beans, and the finally block empties
     * the map either way, so unsent tallies are dropped rather than retried.
     */
    public void schdSummary(Hashtable schdMap, String type) {
        ScheduleTblBean stBean = null;
        StringBuffer buff = new StringBuffer(512);
        int result = 0;

        try {
            Enumeration e = schdMap.elements();
            while (e.hasMoreElements()) {
                result = 0;
                stBean = (ScheduleTblBean) e.nextElement();
                buff.setLength(0);

                if (log.isDebugEnabled()) {
                    log.debug("[stBean content]\n\t" + stBean.toString());
                }

                if (type.equals("AUTO")) {
                    StringConvertUtil.ConvertString(buff,
                            QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY_AUTO,
                            stBean.getElement(type),
                            "${",
                            "}",
                            true,
                            false);
                } else {
                    StringConvertUtil.ConvertString(buff,
                            QUERY_UPDATE_SCHEDULE_INFO_SUMMARY_QUERY,
                            stBean.getElement(type),
                            "${",
                            "}",
                            true,
                            false);
                }

                result = MODULE_SMS_UPDATE_STMT.executeUpdate(buff.toString());

                // Fewer than one affected row means no schedule row matched; this is logged at
                // debug level only, and the loop moves on.
                if (result < 1) {
                    log.debug("[SCHEDULE SUMMARY FAIL]:" + stBean.getName());
                }
            }

        } catch (Exception e) {
            log.error("[ERROR] SmsUpdator schdSummary() " + stBean, e);
            return;
        } finally {
            buff.setLength(0);
            buff = null;
            schdMap.clear();
        }
    }

    /**
     * Replaces every start+mapping+end token with value, for example "a ${X} b" with mapping "X"
     * and value "1" gives "a 1 b"; a null source or mapping returns source unchanged.
     */
    protected String ppsParseSQL(String source, String mapping, String value,
                                 String start, String end) {
        return (mapping != null && source != null) ? replace_target(source,
            start + mapping + end, value) : source;
    }

    /**
     * Returns null if any argument is null.
     */
    public static String replace_target(String target, String from, String to) {
        if (target == null || from == null || to == null) {
            return null;
        }

        int index = 0;
        int idx2 = 0;

        while ((idx2 = target.indexOf(from, index)) != -1) {
            target = target.substring(0, idx2) + to +
                     target.substring(idx2 + from.length());
            // Searching resumes after the inserted text, so replacing "a" with "aa" in "aa" gives
            // "aaaa" instead of looping forever.
            index = idx2 + to.length();
        }

        return target;
    }

    /**
     * Intentionally empty; cleanup is done in releaseResource.
     */
    public void release_Resource() {
    }

    /**
     * Renames the task with a serial-date suffix from Cal.
     */
    public void execute_initiate() throws Exception {
        setName("SmsUpdator_at_".concat(Cal.getSerialDate()));
    }

    public void execute_initiateError(Throwable thw) {
        log.error("SmsUpdator init error", thw);
    }

    /**
     * Pads a one-digit month, so month "3" with a non-AUTO type gives "TMS_CAMP_SEND_LIST_03"; any
     * type other than "AUTO" selects the campaign table.
     */
    protected String getMonthListTableName(String month, String type){
        month = (month.length() == 1) ? ("0" + month) : month;

        if(type.equals("AUTO")){
            return "TMS_AUTO_SEND_LIST_" + month;
        } else {
            return "TMS_CAMP_SEND_LIST_" + month;
        }
    }
}
