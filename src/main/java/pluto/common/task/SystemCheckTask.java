/*
 * Records a daemon row and, when analysis.type is "server", the host's disk size and free disk and
 * database space in database tables, once at startup and then on each scheduled run. The static
 * init copies properties into static fields shared by all instances, then initDaemonAndServerInfo
 * runs the upsert queries. Per run, execute_initiate opens a pooled statement that check_system
 * uses for the update queries, and release_Resource hands both back. Every query comes from
 * SqlManager and has its ${NAME} placeholders filled from a Properties map.
 */
package pluto.common.task;

import java.io.File;
import java.io.FileInputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsStatement;
import pluto.schedule.Task;
import pluto.util.Cal;
import pluto.util.StringConvertUtil;

public class SystemCheckTask extends Task {
	private static final Logger log = LoggerFactory
			.getLogger(SystemCheckTask.class);

	/**
	 * Loaded once by the static block below and null before it runs.
	 */
	public static String QUERY_UPDATE_SYSTEM_SERVER_INFO = null;
	public static String QUERY_UPSERT_SYSTEM_SERVER_INFO = null;

	public static String QUERY_UPDATE_SYSTEM_DAEMON_INFO = null;
	public static String QUERY_UPSERT_SYSTEM_DAEMON_INFO = null;

	public static String server_id = "";
	public static String daemon_id = "";
	public static String daemon_name = "daemon";
	public static String analysis_type ="daemon";

	public static String hdd_path = "";

	public static String db_type = "";
	public static String db_url = "";
	public static String db_id = "";
	public static String db_pw = "";
	public static String db_schema = "";
	public static String db_info = "";

	/**
	 * Defaults that only hold until init runs in server mode; with these values WARNING_DB is
	 * 1048576 * 80 / 100 = 838860.8.
	 */
	public static double max_db = 1048576;
	public static double warning_db_percent = 80;
	public static double warning_hdd_percent = 80;

	protected eMsConnection EMS_CONNECTION = null;
	protected eMsStatement __SELECT_STATEMENT__ = null;

	static {
		// Any failure to load a query ends the whole process with exit code 1, so a missing
		// SYSTEM_INFO_CHECK entry stops startup.
		try {

			QUERY_UPSERT_SYSTEM_SERVER_INFO = SqlManager.getQuery(
					"SYSTEM_INFO_CHECK", "QUERY_UPSERT_SYSTEM_SERVER_INFO");

			QUERY_UPDATE_SYSTEM_SERVER_INFO = SqlManager.getQuery(
					"SYSTEM_INFO_CHECK", "QUERY_UPDATE_SYSTEM_SERVER_INFO");

			QUERY_UPSERT_SYSTEM_DAEMON_INFO = SqlManager.getQuery(
					"SYSTEM_INFO_CHECK", "QUERY_UPSERT_SYSTEM_DAEMON_INFO");

			QUERY_UPDATE_SYSTEM_DAEMON_INFO = SqlManager.getQuery(
					"SYSTEM_INFO_CHECK", "QUERY_UPDATE_SYSTEM_DAEMON_INFO");

		} catch (Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}

	}

	public SystemCheckTask() {
		super(TYPE_REPEAT);
		// The name gets a serial-date suffix here and a fresh one on every run in
		// execute_initiate.
		setName("SystemCheckTask_at_".concat(Cal.getSerialDate()));
		setTaskID("SystemCheckTask");
	}

	/**
	 * Must run before any instance executes, because the queries read the static ids set here; tmp
	 * has to be a Properties object or the cast throws.
	 */
	public static void init(Object tmp) throws Exception {
		Properties prop = (Properties) tmp;

		server_id = prop.getProperty("tms.server.id");
		daemon_id = prop.getProperty("tms.daemon.id");
		// Falls back to the current value, "daemon" unless changed earlier.
		daemon_name = prop.getProperty("tms.daemon.name", daemon_name);
		analysis_type = prop.getProperty("analysis.type","daemon");
		
		if(canUpdateServerInfo()){
			db_type = prop.getProperty("db.type");
			hdd_path = prop.getProperty("hdd.path");
			db_info = prop.getProperty("db.info");
			
			// db.info must name a readable properties file holding the ems.* keys, or init throws
			// before any row is written.
			File dbInfo = new File(db_info);
			Properties tmpinfo = new Properties();
			try (FileInputStream in = new FileInputStream(dbInfo)) {
				tmpinfo.load(in);
			}
			
			db_url = tmpinfo.getProperty("ems.url");
			db_id = tmpinfo.getProperty("ems.id");
			db_pw = tmpinfo.getProperty("ems.pass");
			db_schema = tmpinfo.getProperty("ems.db.schema");
			
			// A missing numeric key makes Double.valueOf throw, which also aborts init.
			warning_hdd_percent = Double.valueOf(prop.getProperty("warning.hdd.percent"));
			max_db = Double.valueOf(prop.getProperty("max.db"));
			warning_db_percent = Double.valueOf(prop.getProperty("warning.db.percent"));
		}

		if (log.isDebugEnabled()) {
			log.debug("SYSTEM CHECK TASK INIT...");
		}
		
		initDaemonAndServerInfo();
	}


	public static boolean canUpdateServerInfo(){
		return ("server".equals(analysis_type));
	}
	
	/**
	 * Upserts the daemon row first, then in server mode the server row, on one pooled statement;
	 * errors are only logged, so init still returns normally.
	 */
	private static void initDaemonAndServerInfo(){
		eMsConnection connection=null;
		eMsStatement stmt = null;
		try{
			Properties prop = new Properties();
			prop.setProperty("SERVER_ID", server_id);
			prop.setProperty("DAEMON_ID", daemon_id);
			prop.setProperty("DAEMON_NAME", daemon_name);

			String execDaemonQuery = StringConvertUtil.ConvertString(
					QUERY_UPSERT_SYSTEM_DAEMON_INFO, prop, "${", "}", true,
					false);

			connection = ConnectionPool.getConnection();
			stmt = connection.createStatement();
			stmt.executeUpdate(execDaemonQuery);
			
			if(canUpdateServerInfo()){
				// The server name is filled with the server id.
				prop.setProperty("SERVER_NAME", server_id);

				long totalHdd = GetMaxHddSpace(hdd_path);
				prop.setProperty("MAX_HDD", String.valueOf(totalHdd));
				// With a 500000 MB disk and 80 percent this gives 400000.0.
				prop.setProperty("WARNING_HDD", String.valueOf((totalHdd * warning_hdd_percent) / 100));
				prop.setProperty("MAX_DB", String.valueOf(max_db));
				prop.setProperty("WARNING_DB", String.valueOf((max_db * warning_db_percent) / 100));
				prop.setProperty("HDD_PATH", hdd_path);
				prop.setProperty("CURRENT_HDD", String.valueOf(GetFreeHDDSpace(hdd_path)));
				prop.setProperty("CURRENT_DB", String.valueOf(GetDBSpace(db_type, db_url, db_id, db_pw)));

				String execServerQuery = StringConvertUtil.ConvertString(
						QUERY_UPSERT_SYSTEM_SERVER_INFO, prop, "${", "}", true, false);
				stmt.execute(execServerQuery);
			}
		} catch (Exception e) {
			log.error("error", e);
		} finally {
			if (stmt != null) {
				stmt.close();
			}

			if (connection != null) {
				connection.close();
			}
		}
	}
	
	/**
	 * Opens the connection and statement that check_system reuses; they must exist before execute
	 * is called.
	 */
	public void execute_initiate() throws Exception {
		setName("SystemCheck_at_".concat(Cal.getSerialDate()));

		EMS_CONNECTION = ConnectionPool.getConnection();
		__SELECT_STATEMENT__ = EMS_CONNECTION.createStatement();
	}

	public void execute_initiateError(Throwable thw) {
		log.error(" Request Connection Error");
		log.error(getName(), thw);
	}

	public void release_Resource() {
		if (EMS_CONNECTION != null) {
			// The statement is recycled before its connection.
			EMS_CONNECTION.recycleStatement(__SELECT_STATEMENT__);
			EMS_CONNECTION.recycle();
		}
	}

	public void execute() throws Exception {
		check_system();
	}

	/**
	 * Updates the server row before the daemon row, and the daemon query gets the CURRENT_* values
	 * only in server mode. Exceptions reach the caller instead of being logged here.
	 */
	private synchronized void check_system() throws Exception {
		Properties SYSTEM_INFO = new Properties();
		SYSTEM_INFO.setProperty("SERVER_ID", server_id);
		SYSTEM_INFO.setProperty("DAEMON_ID", daemon_id);

		if(canUpdateServerInfo()){
			log.debug(" is GetFreeHDDSpace method  START...");
			long freeHdd = GetFreeHDDSpace(hdd_path);
			log.debug(" is GetFreeHDDSpace method  END...");
			
			log.debug(" is GetDBSpace method  START...");
			long freeDb = GetDBSpace(db_type, db_url, db_id, db_pw);
			log.debug(" is GetDBSpace method  END...");
			SYSTEM_INFO.setProperty("CURRENT_HDD", String.valueOf(freeHdd));
			SYSTEM_INFO.setProperty("CURRENT_DB", String.valueOf(freeDb));
			
			String execServerQuery = StringConvertUtil.ConvertString(
					QUERY_UPDATE_SYSTEM_SERVER_INFO, SYSTEM_INFO, "${", "}",
					true, false);
			
			log.debug(" is UPDATE SERVER QUERY ..." + execServerQuery);
			
			__SELECT_STATEMENT__.executeUpdate(execServerQuery);
		}
	
		String execDaemonQuery = StringConvertUtil.ConvertString(
				QUERY_UPDATE_SYSTEM_DAEMON_INFO, SYSTEM_INFO, "${", "}",
				true, false);
		log.debug(" is UPDATE DAEMON QUERY ..." + execDaemonQuery);
		__SELECT_STATEMENT__.executeUpdate(execDaemonQuery);
	}

	/**
	 * Converts bytes to MB by two integer divisions, so 5368709120 bytes gives 5120; any error
	 * yields 0.
	 */
	public static long GetFreeHDDSpace(String path) {
		long freeSpace	= 0;

		try {
			freeSpace = (new File(path)).getFreeSpace() / 1024L / 1024L;
		} catch (Exception e) {
			log.error("hdd free space error", e);
		}

		return freeSpace;
	}

	public static long GetMaxHddSpace(String path) {
		long maxSpace	= 0;

		try {
			// Same conversion as for free space, using total partition size.
			maxSpace = (new File(path)).getTotalSpace() / 1024L / 1024L;

		} catch (Exception e) {
			log.error("hdd max space error", e);
		}

		return maxSpace;
	}

	/**
	 * Opens its own DriverManager connection on each call rather than using the pool. An unknown
	 * DB value, or any error, returns 0.
	 */
	public static long GetDBSpace(String DB, String url, String id, String pw) {
		long rtn  = 0;
		Connection con = null;
		CallableStatement cstmt = null;
		Statement stmt = null;
		ResultSet rs = null;
		String query = "";

		try {
			con = DriverManager.getConnection(url,id,pw);

			if(DB.equalsIgnoreCase("mssql")) {
				cstmt = con.prepareCall("{call sp_spaceused}");
				rs = cstmt.executeQuery();

				if(rs.next()) {
					// Strips "MB", spaces and commas from the second column, then truncates, so
					// "1,234.56 MB" becomes 1234.
					rtn=(int)Float.parseFloat(rs.getString(2).replaceAll("MB","").replaceAll(" ","").replaceAll(",",""));
				}
			} else if(DB.equalsIgnoreCase("oracle")) {
				rtn = GetOracleDBSize(con);
			} else if(DB.equalsIgnoreCase("mysql")) {
				stmt = con.createStatement();
				
				// Filters on the static db_schema rather than any parameter, and only free_MB is
				// read below.
				query += "SELECT SUM(data_length+index_length) used_MB, SUM(data_free) free_MB "; 
				query += "      ,(SUM(data_length+index_length)+SUM(data_free)) total_MB ";
				query += " FROM information_schema.tables WHERE table_schema = '"+db_schema+"' ";
				
                rs = stmt.executeQuery(query);
                
                // The aggregate returns one row, and SUM over no matching tables is NULL, which
                // getLong reads as 0.
                while(rs.next()) {
                    rtn += rs.getLong("free_MB");
                }
                
                // bytes to MB
                rtn = rtn / 1024L / 1024L; 
			}
		} catch(Exception e) {
			log.error("DB space error", e);
		} finally {
			// Closed in reverse order of opening, and close failures are ignored so every resource
			// gets a close attempt.
			if(rs != null) {try {rs.close();} catch(Exception e) {}}
			if(cstmt != null){try{cstmt.close();}catch(Exception e){}}
			if(stmt != null){try{stmt.close();}catch(Exception e){}}
			if(con != null){try{con.close();}catch(Exception e){}}
		} 
		return rtn;
	}

	/**
	 * The caller owns con; only the statement and result set are closed here.
	 */
	public static long GetOracleDBSize(Connection con) {
		long rtn   = 0;
		Statement stmt = null;
		ResultSet rs = null;

		// A null connection returns 0 without querying.
		if(con == null ) return rtn;

		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery("select sum(bytes) from user_free_space");

			while(rs.next()) {
				rtn += rs.getLong(1);
			}

			// Sums byte counts from user_free_space and converts the total to MB, so 2097152 bytes
			// gives 2.
			rtn = rtn / 1024L / 1024L;
		} catch(Exception e) {
			log.error(e.getMessage());
		} finally {
			if(rs != null) {try{rs.close();}catch(Exception e){}}
			if(stmt != null) {try{stmt.close();}catch(Exception e){}}
		}

		return rtn;
	}
}
