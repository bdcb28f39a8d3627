/*
 * A scheduled task that reloads the deny list of e-mail addresses from the database and answers
 * lookups against it. Class loading fetches the select query from SqlManager and exits the process
 * with status 1 if that fails. execute_initiate opens a pooled connection and statement. execute
 * reads every row, decodes the DENY_EMAIL column with CryptoUtil.deEmailAddr and swaps the decoded
 * set in. checkDenyEmail answers from whichever table is current.
 */
package pluto.common.task;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.reporter.Reporter;
import pluto.schedule.Task;
import pluto.secure.crypto.CryptoUtil;
import pluto.util.Cal;

public class DenyFilterTask extends Task {

	private final static Logger log = LoggerFactory.getLogger(DenyFilterTask.class);
	/*
	 * * Preparing QUERIES
	 */
	private static String QUERY_SELECT_DENY_LIST_INFO  = null;


	/**
	 * Shared by all instances and replaced whole on each successful reload. The class monitor
	 * guards it, and both the swap in execute and checkDenyEmail hold that monitor.
	 */
	private static  Hashtable HT_DENY_LIST = null;
	
	static {
		try {
			QUERY_SELECT_DENY_LIST_INFO  = SqlManager.getQuery("DENY_LIST_INFO", "QUERY_SELECT_DENY_LIST_INFO");
			HT_DENY_LIST = new Hashtable();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	public static void init(Object tmp) throws Exception {
		
	}

	protected eMsConnection       EMS_CONNECTION           = null;
	protected eMsStatement        __SELECT_STATEMENT__     = null;

	public DenyFilterTask() {
		setName("DenyFilterTask_at_".concat(Cal.getSerialDate()));
		setTaskID("DenyFilterTask");
	}

	public void execute_initiate() throws Exception {
		setName("DenyFilterTask_at_".concat(Cal.getSerialDate()));
		EMS_CONNECTION       = ConnectionPool.getConnection();
		__SELECT_STATEMENT__ = EMS_CONNECTION.createStatement();
	}

	public void execute_initiateError(Throwable thw) {
		log.error(" Request Connection Error");
        log.error(getName(), thw);
        if (!(thw instanceof SQLException)) {
        	Reporter.report("common", getName(), "DenyFilterTask.init.err", thw);
        }
	}

	public void release_Resource() {
		if (this.EMS_CONNECTION!=null) {
			this.EMS_CONNECTION.recycleStatement(this.__SELECT_STATEMENT__);
			this.EMS_CONNECTION.recycle();
		}
	}

	public void execute() throws Exception {
		/* Declaration */
		eMsResultSet   DENY_LIST   = null;
		
		//1. DENY LIST: loaded whole into a new table, which replaces the shared one only when
		// the load succeeds, so checks never see an empty or partial list
		Hashtable NEW_DENY_LIST = new Hashtable();
		
		try{
			
			DENY_LIST   = __SELECT_STATEMENT__.executeQuery(QUERY_SELECT_DENY_LIST_INFO);
			while(DENY_LIST.next()) {
				Properties LIST = new Properties();
				DENY_LIST.putToMap(LIST, false);				
				
				// The decoded address is both key and value, so duplicate rows collapse to one
				// entry.
				NEW_DENY_LIST.put(CryptoUtil.deEmailAddr(LIST.getProperty("DENY_EMAIL")),
						CryptoUtil.deEmailAddr(LIST.getProperty("DENY_EMAIL")));
			}
			synchronized (DenyFilterTask.class) {
				HT_DENY_LIST = NEW_DENY_LIST;
			}
			
		}catch(Exception err_msg){
			
			// the previous list stays in force
			log.error(getName(), err_msg);
			return ;
			
		}finally{
			// The statement and connection go back to the pool whether the load succeeded or
			// failed.
			if (this.EMS_CONNECTION!=null) {
				this.EMS_CONNECTION.recycleStatement(this.__SELECT_STATEMENT__);
				this.EMS_CONNECTION.recycle();
			}	
		}
	}

	/*
	 * CHECK EMAIL DENY LIST
	 */
	public synchronized static boolean checkDenyEmail(String email) {

		boolean b_chk = true;
		// Exact match on the decoded address, so addresses that differ in case or spacing count as
		// different. Hashtable rejects a null email with a NullPointerException.
		Object o_Tmp = HT_DENY_LIST.get(email);

		if(o_Tmp == null) b_chk = false;

		return b_chk;
	}
}
