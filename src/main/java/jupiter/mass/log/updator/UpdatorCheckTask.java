/*
 * Runs as a repeating scheduled task that finds the current list tables, reads the ID range
 * waiting in each one, splits that range into chunks and starts one worker task per chunk. The
 * static init(Properties) must run before any run, because it sets the channel, the worker class,
 * the chunk sizes and the optional separate database that every instance reads from static fields.
 * Each run follows the Task lifecycle: execute_initiate opens a connection and a statement,
 * execute uses them, and release_Resource returns them. getThreadInfo and divideCeil do the range
 * splitting, and execute_createTask creates each worker by reflection.
 */
package jupiter.mass.log.updator;

import com.humuson.tms.constrants.ChannelType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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
import pluto.schedule.AlreadyRegistTaskException;
import pluto.schedule.Task;
import pluto.schedule.TaskManager;
import pluto.util.Cal;
import pluto.util.convert.StringConvert;

public class UpdatorCheckTask extends Task {
    private static final Logger log = LoggerFactory.getLogger(UpdatorCheckTask.class);

    /**
     * The same key reads the flag in init and copies it into each worker's properties, so workers
     * use the same database choice.
     */
    private static final String _USE_OTHER_DB_ = "use.other.db";

    /**
     * Both sizes are held as strings and parsed in getThreadInfo; init replaces these defaults.
     */
    private static String MAX_THREAD_SIZE = "10";
    private static String ONE_THREAD_CNT = "1000";

    /**
     * Compared with ChannelType codes in init to pick connection settings, and with "KA" in
     * execute to pick result columns.
     */
    private static String channelType;
    /**
     * Fully qualified class created once per chunk; it must be a Task subclass with an accessible
     * no-argument constructor.
     */
    private static String UPDATE_CLASS_NAME;

    /**
     * Loaded with the SMS query in the static block; init swaps in the Kakao query for the KAKAO
     * channel.
     */
    private static String querySelectListTableName = null;
    /**
     * Template whose ${SMS_LIST_TABLE} placeholder is replaced with each list table name in
     * execute.
     */
    private static String queryListSelectTargetRange = null;

    /**
     * Created in execute_initiate for one run and given back in release_Resource.
     */
    protected eMsConnection emsConnection = null;
    protected eMsStatement selectSearchStatement = null;

    /**
     * Both are set only by init; the connection details are used only when the flag is true.
     */
    private static boolean isUseOtherDb = false;
    private static ConnectInfo moduleConnectionInformation = new ConnectInfo();

    static {
        // If either query cannot be loaded, the JVM exits with status 1 while the class is
        // loading.
        try {
            querySelectListTableName = SqlManager.getQuery("COMMON_UPDATE", "QUERY_SELECT_TARGET_SMS_LIST_TABLE");
            queryListSelectTargetRange = SqlManager.getQuery("COMMON_UPDATE", "QUERY_SELECT_TARGET_RANGE");
        } catch (Exception e) {
            e.printStackTrace();
            log.error("ERROR static variable setting.", e);

            System.exit(1);
        }
    }

    public UpdatorCheckTask() {
        // The name carries a serial date; execute_initiate sets it again so each run logs a
        // current one.
        super(TYPE_REPEAT);
        setName("UpdatorCheckTask_at_".concat(Cal.getSerialDate()));
        // Every instance shares this fixed task ID, whatever its name.
        setTaskID("UpdatorCheckTask");
    }

    public static void init(Object tmp) throws Exception {
        // The argument must be a Properties, or the cast throws ClassCastException.
        Properties prop = (Properties) tmp;

        ONE_THREAD_CNT = prop.getProperty("one.thread.cnt", "1000");
        MAX_THREAD_SIZE = prop.getProperty("max.thread.size", "10");

        channelType = prop.getProperty("channel.type", "");
        UPDATE_CLASS_NAME = prop.getProperty("update.class.name", "");

        // parseBoolean gives true only for "true" in any letter case; anything else, or a missing
        // key, gives false.
        isUseOtherDb = Boolean.parseBoolean(prop.getProperty(_USE_OTHER_DB_, "false"));

        // Any channel code other than SMS or KAKAO, including the empty default, falls through to
        // the other.db settings.
        if(channelType.equals(ChannelType.SMS.getCode())) {
            moduleConnectionInformation.setDRIVER(eMsSystem.getProperty("sms.db.driver"));
            moduleConnectionInformation.setDB_URL(eMsSystem.getProperty("sms.db.url"));
            moduleConnectionInformation.setDB_UID(eMsSystem.getProperty("sms.db.id"));
            moduleConnectionInformation.setDB_PASS(eMsSystem.getProperty("sms.db.pass"));
            moduleConnectionInformation.setDB_INIT_QUERY(eMsSystem.getProperty("sms.db.init"));
            moduleConnectionInformation.setDB_BASE_CHARSET(eMsSystem.getProperty("sms.db.base.charset"));
            moduleConnectionInformation.setDB_OUT_CHARSET(eMsSystem.getProperty("sms.db.out.charset"));
            moduleConnectionInformation.setDB_IN_CHARSET(eMsSystem.getProperty("sms.db.in.charset"));
        } else if(channelType.equals(ChannelType.KAKAO.getCode())) {
            // Only the KAKAO branch replaces the list-table query; SMS and other channels keep the
            // one from the static block.
            querySelectListTableName = SqlManager.getQuery("COMMON_UPDATE", "QUERY_SELECT_TARGET_KAKAO_LIST_TABLE");

            moduleConnectionInformation.setDRIVER(eMsSystem.getProperty("kakao.db.driver"));
            moduleConnectionInformation.setDB_URL(eMsSystem.getProperty("kakao.db.url"));
            moduleConnectionInformation.setDB_UID(eMsSystem.getProperty("kakao.db.id"));
            moduleConnectionInformation.setDB_PASS(eMsSystem.getProperty("kakao.db.pass"));
            moduleConnectionInformation.setDB_INIT_QUERY(eMsSystem.getProperty("kakao.db.init"));
            moduleConnectionInformation.setDB_BASE_CHARSET(eMsSystem.getProperty("kakao.db.base.charset"));
            moduleConnectionInformation.setDB_OUT_CHARSET(eMsSystem.getProperty("kakao.db.out.charset"));
            moduleConnectionInformation.setDB_IN_CHARSET(eMsSystem.getProperty("kakao.db.in.charset"));
        } else {
            moduleConnectionInformation.setDRIVER(eMsSystem.getProperty("other.db.driver"));
            moduleConnectionInformation.setDB_URL(eMsSystem.getProperty("other.db.url"));
            moduleConnectionInformation.setDB_UID(eMsSystem.getProperty("other.db.id"));
            moduleConnectionInformation.setDB_PASS(eMsSystem.getProperty("other.db.pass"));
            moduleConnectionInformation.setDB_INIT_QUERY(eMsSystem.getProperty("other.db.init"));
            moduleConnectionInformation.setDB_BASE_CHARSET(eMsSystem.getProperty("other.db.base.charset"));
            moduleConnectionInformation.setDB_OUT_CHARSET(eMsSystem.getProperty("other.db.out.charset"));
            moduleConnectionInformation.setDB_IN_CHARSET(eMsSystem.getProperty("other.db.in.charset"));
        }
    }

    @Override
    public void execute_initiate() throws Exception {
        setName("UpdatorCheckTask_at_".concat(Cal.getSerialDate()));
        log.info("UpdatorCheckTask_START");

        // Check Connection
        if(isUseOtherDb) {
            emsConnection = ConnectionPool.getConnection(moduleConnectionInformation);
        } else {
            emsConnection = ConnectionPool.getConnection();
        }

        // If createStatement fails, the connection is recycled and replaced from the default pool
        // even when use.other.db is true; a second failure is thrown out of this method.
        try {
            selectSearchStatement = emsConnection.createStatement();
        } catch (Exception e) {
            emsConnection.recycle();
            emsConnection = ConnectionPool.getConnection();
            selectSearchStatement = emsConnection.createStatement();
        }
    }

    @Override
    public void execute_initiateError(Throwable thw) {
        log.error("{} Request Connection Error", getName());
        log.error(getName(), thw);
    }

    @Override
    public void release_Resource() {
        // Finish All Connection and resource instance.
        if (emsConnection != null) {
            emsConnection.recycleStatement(selectSearchStatement);
            emsConnection.recycle();
        }
    }

    @Override
    public void execute() throws Exception {
        // TargetRange Select
        if (querySelectListTableName.isEmpty() || queryListSelectTargetRange.isEmpty())
            return;

        List<String> listTables = new ArrayList<String>();
        Properties result = new Properties();

        eMsResultSet rsListTableName = null;
        eMsResultSet rs = null;
        try {

            // Only the first row is read; no row leaves listTables empty.
            rsListTableName = selectSearchStatement.executeQuery(querySelectListTableName);

            if(rsListTableName.next()) {
                String listTableName1 = null;
                String listTableName2 = null;

                // Kakao rows name their columns LIST_TABLE1/2, all others SMS_LIST_TABLE1/2, and a
                // null column becomes "".
                if("KA".equalsIgnoreCase(channelType)) {
                    listTableName1 = rsListTableName.getString("LIST_TABLE1") == null ? "" : rsListTableName.getString("LIST_TABLE1");
                    listTableName2 = rsListTableName.getString("LIST_TABLE2") == null ? "" : rsListTableName.getString("LIST_TABLE2");
                } else {
                    listTableName1 = rsListTableName.getString("SMS_LIST_TABLE1") == null ? "" : rsListTableName.getString("SMS_LIST_TABLE1");
                    listTableName2 = rsListTableName.getString("SMS_LIST_TABLE2") == null ? "" : rsListTableName.getString("SMS_LIST_TABLE2");
                }

                if (listTableName1.isEmpty() && listTableName2.isEmpty())
                    return;

                // Example: "T_A" and "T_A" give one entry, "T_A" and "" give only "T_A", and two
                // different names give both, first one first.
                if (listTableName1.equals(listTableName2)) {
                    listTables.add(listTableName1);
                } else {
                    if (!listTableName1.isEmpty()) listTables.add(listTableName1);
                    if (!listTableName2.isEmpty()) listTables.add(listTableName2);
                }
            }

            if (listTables.isEmpty()) {
                log.debug("LIST TABLE NAME is empty.");
                return;
            }

            for (String listTableName: listTables) {
                StringBuffer buffer = new StringBuffer();
                // Cleared for each table so values from the previous table remain when the range
                // query returns no row.
                result.clear();
                StringConvert.ConvertString(buffer, queryListSelectTargetRange, "${SMS_LIST_TABLE}", listTableName);

                log.debug("QUERY_SELECT_TARGET_RANGE query: {}", buffer.toString());
                rs = selectSearchStatement.executeQuery(buffer.toString());
                // Only the first row of the range query is copied into result.
                if (rs.next())
                    rs.putToMap(result, false);

                if(result.isEmpty()) {
                    log.debug("Get Target Range Result is empty.");
                    continue;
                }
                // A missing TO_CNT counts as 0 and skips the table; a non-numeric value throws and
                // ends the whole run through the outer catch.
                int totalCount = Integer.parseInt(result.getProperty("TO_CNT", "0"));

                if(totalCount < 1) {
                    log.debug("Get Target Range Result is zero.");
                    continue;
                }

                // get thread info..
                Map<String, Properties> executions = getThreadInfo(result.getProperty("MIN_ID", "0")
                        , result.getProperty("MAX_ID", "0"));

                if (executions.isEmpty()) {
                    log.debug("{} Update Execute Information is null.", getName());
                    continue;
                }

                // The map is a HashMap, so chunks are started in no fixed order by thread index.
                Iterator<Entry<String, Properties>> iter = executions.entrySet().iterator();

                Entry<String, Properties> exec;
                String key;
                Properties value;

                while (iter.hasNext()) {
                    exec = iter.next();
                    key = exec.getKey();
                    value = exec.getValue();

                    // Each chunk gets the table name and database flag, so the worker knows which
                    // table and pool to read.
                    value.setProperty("SMS_LIST_TABLE", listTableName);
                    value.setProperty(_USE_OTHER_DB_, String.valueOf(isUseOtherDb));

                    log.debug("{} execute_createTask... KEY: {}, VALUE: {}", getName(), key, value);

                    // A failure for one chunk is logged and the remaining chunks are still
                    // started.
                    try {
                        execute_createTask(value);
                    } catch (Exception e) {
                        log.error("[ERROR] execute_createTask...", e);
                    }
                }
            }
        } catch (Exception e) {
            // The error is logged and rethrown after finally closes the result sets.
            e.printStackTrace();

            log.error("[ERROR] Get Target Range.", e);
            throw e;
        } finally {
            if (rsListTableName != null) 
                rsListTableName.close();

            if (rs != null)
                rs.close();
        }

        // Early returns above skip this message.
        log.info("{} START is execute execute_createTask method...[OK]", getName());
    }

    /**
     * Synchronized on this instance; after each successful submission it waits 500 ms, so ten
     * chunks take at least five seconds to start. An interrupt during the wait is swallowed. An
     * already registered task is logged and skipped without waiting.
     */
    private synchronized void execute_createTask(Properties info) throws Exception {
        try {
            Task make_info = (Task) getInstance(UPDATE_CLASS_NAME);
            make_info.setTaskProperty(info);
            TaskManager.executeTask(make_info);

            try {
                Thread.sleep(500);
            } catch (Exception ignore) {
            }

        } catch (AlreadyRegistTaskException e) {
            log.info("AlreadyRegistTaskException is skip {}", e.getMessage());
        } catch (Exception e) {
            log.error(getName(), e);
        }
    }

    private Object getInstance(String className) throws Exception {
        // Class.newInstance calls the no-argument constructor and passes on any exception it
        // throws.
        return Class.forName(className).newInstance();
    }

    // Splits the ID range into per-thread MIN_ID/MAX_ID chunks, capped at MAX_THREAD_SIZE threads.
    private Map<String, Properties> getThreadInfo(String min, String max) throws Exception {
        int processCountPerThread = Integer.parseInt(ONE_THREAD_CNT);
        int processThreadCount = 0;
        int maxProcessThreadCount = Integer.parseInt(MAX_THREAD_SIZE);

        long maxSeq = Long.parseLong(max);
        long minSeq = Long.parseLong(min);
        // The long difference is narrowed to int, so the range must fit in an int. Example with
        // 1000 per thread and 10 threads: min 1, max 2500 gives range 2499 and 3 chunks; min 0,
        // max 50000 gives 50 chunks, capped to 10 of 5000 each.
        int range = (int)(maxSeq - minSeq);

        Map<String, Properties> selectInfo = new HashMap<String, Properties>();

        int remain = range;
        processThreadCount = divideCeil(remain, processCountPerThread);
        if (processThreadCount > maxProcessThreadCount) {
            processThreadCount = maxProcessThreadCount;
            processCountPerThread = divideCeil(remain, processThreadCount);
        }

        log.debug("{}... processCountPerThread: {}", getName(), processCountPerThread);
        log.debug("{}... processThreadCount: {}", getName(), processThreadCount);

        // When the count is 1 or min equals max, a single chunk covers the whole range; an empty
        // range gives divideCeil 0 but still lands here.
        if(processThreadCount != 1 && maxSeq != minSeq) {

            long maxVal = 0;
            long minVal = 0;
            for (int i = 0; i < processThreadCount; i++) {
                Properties processInfo = new Properties();

                // Chunks run from the top down and neighbours share a boundary; for min 1, max
                // 2500 they are 2500–1500, 1500–500 and 500–1. The last chunk always ends at
                // minSeq, so any rounding remainder lands there.
                maxVal = maxSeq - (processCountPerThread*i);
                if(i + 1 == processThreadCount) {
                    minVal = minSeq;
                } else {
                    minVal = maxVal - processCountPerThread;
                }

                System.out.println("[maxVal "+i+"] = " + maxVal);
                System.out.println("[minVal "+i+"] = " + minVal);

                log.debug("{}... Min Value: {}", getName(), minVal);
                log.debug("{}... Max Value: {}", getName(), maxVal);

                processInfo.setProperty("MAX_ID", Long.toString(maxVal));
                processInfo.setProperty("MIN_ID", Long.toString(minVal));
                // In the split case the thread ID and map key are the loop index starting at "0";
                // the single-chunk case uses "1".
                processInfo.setProperty("THREAD_ID", Integer.toString(i));
                selectInfo.put(Integer.toString(i), processInfo);
            }
        }
        else {
            Properties processInfo = new Properties();
            processInfo.setProperty("MAX_ID", Long.toString(maxSeq));
            processInfo.setProperty("MIN_ID", Long.toString(minSeq));
            processInfo.setProperty("THREAD_ID", "1");
            selectInfo.put("1", processInfo);
        }

        return selectInfo;

    }

    /**
     * Integer ceiling division: 2499 by 1000 has remainder 499, giving 2 + 1 = 3, while 2000 by
     * 1000 gives 2. A negative remainder is not above zero, so negative input just truncates.
     * Division by zero is caught and gives 0.
     */
    private int divideCeil(int remain, int processCount) {
        int val = 0;
        try {
            float leaves = remain % processCount;
            if (leaves > 0) {
                val = remain / processCount + 1;
            } else {
                val = remain / processCount;
            }
            return val;
        } catch (Exception e) {
            return 0;
        }
    }

    public static void main(String[] args) throws Exception {
        // Ex. 1
        UpdatorCheckTask test = new UpdatorCheckTask();
        // Runs without init, so the defaults 1000 and 10 apply; the range 2359 splits into three
        // chunks ending at 1899999999999000, 1899999999998000 and 1899999999997641.
        System.out.println(test.getThreadInfo("1899999999997641", "1900000000000000"));
    }
}
