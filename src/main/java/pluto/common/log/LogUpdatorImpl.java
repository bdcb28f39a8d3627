/*
 * Base for log updaters that run SQL templates on one shared statement and pass their connection
 * lifecycle on to extra updaters. Callers register extra modules with setDefaultUpdator, then call
 * init_connection before any update so EMS_UPDATE_STATEMENT exists, and clear_connection when
 * done. setStart, setEnd and ensureDBConnection only forward to the modules. Subclasses implement
 * update and use the execute helpers, which expand a template into TMP_WORK_BUFFER with values
 * from a given object before running it.
 */
package pluto.common.log;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.lang.Name;
import pluto.log.LogUpdator;
import pluto.util.StringConvertUtil;

public abstract class LogUpdatorImpl extends Name implements LogUpdator {

	public static final String OK                       = "SUCCESS";
	public static final String FAIL                     = "FAIL";

	public static final String MESSAGE_UPDATE_SUCCESS  = "UPDATE SUCCESS";
	public static final String MESSAGE_INVALID_KEY     = "KEY IS INVALID";
	public static final String MESSAGE_DUR_OPEN_FAIL   = "DURATION OPEN LOG";
	public static final String MESSAGE_OUT_DATE_FAIL   = "OUT OF DATE LOG";
	public static final String MESSAGE_OUT_OF_DUR_FAIL = "OUT OF DURATION TIME";
	public static final String MESSAGE_LOG_NULL        = "LOG IS NULL";


	protected eMsConnection      EMS_CONNECTION        = null;
	protected eMsStatement       EMS_UPDATE_STATEMENT  = null;

    /**
     * Extra updaters, created on the first registration and walked in the order they were added. A
     * null list means there are none.
     */
    protected LinkedList<LogUpdator>        ADDITIONAL_MODULES   = null;

	/**
	 * Scratch buffer reused by every expansion. It is emptied first each time, so one expansion
	 * never carries text from the one before.
	 */
	protected StringBuffer       TMP_WORK_BUFFER       = null;
	
	
	public LogUpdatorImpl() {
		TMP_WORK_BUFFER = new StringBuffer(512);
	}

	/**
	 * The null check comes before createStatement, so a missing connection fails with this
	 * updater's name in the message. Every module then gets the same connection, and an exception
	 * from one module stops the modules after it from being set up.
	 */
	public void init_connection(eMsConnection conn) throws Exception {
		EMS_CONNECTION = conn;
		if (EMS_CONNECTION == null) throw new NullPointerException(getName() + "CONNECTION IS NULL");
		EMS_UPDATE_STATEMENT = EMS_CONNECTION.createStatement();

		if (ADDITIONAL_MODULES!=null) {
            Iterator<LogUpdator> iterator = ADDITIONAL_MODULES.iterator();
            LogUpdator tmp = null;
			while (iterator.hasNext()) {
                tmp = iterator.next();
				tmp.init_connection(conn);
			}
        }
	}

	/**
	 * Modules are released before this updater's own statement goes back to the connection.
	 * init_connection must have run first, because EMS_CONNECTION is used here without a check.
	 */
	public void clear_connection() {
		if (ADDITIONAL_MODULES!=null) {
            Iterator<LogUpdator> iterator = ADDITIONAL_MODULES.iterator();
            LogUpdator tmp = null;
			while (iterator.hasNext()) {
                tmp = iterator.next();
				tmp.clear_connection();
			}
        }
		EMS_CONNECTION.recycleStatement(EMS_UPDATE_STATEMENT);
	}

	public void ensureDBConnection() throws Exception {
		if (ADDITIONAL_MODULES!=null) {
            Iterator<LogUpdator> iterator = ADDITIONAL_MODULES.iterator();
            LogUpdator tmp = null;
			while (iterator.hasNext()) {
                tmp = iterator.next();
				tmp.ensureDBConnection();
			}
        }
	}
    public void setEnd() throws Exception {
		if (ADDITIONAL_MODULES!=null) {
            Iterator<LogUpdator> iterator = ADDITIONAL_MODULES.iterator();
            LogUpdator tmp = null;
			while (iterator.hasNext()) {
                tmp = iterator.next();
				tmp.setEnd();
			}
        }
    }
	
    public void setStart() throws Exception {
		if (ADDITIONAL_MODULES!=null) {
            Iterator<LogUpdator> iterator = ADDITIONAL_MODULES.iterator();
            LogUpdator tmp = null;
			while (iterator.hasNext()) {
                tmp = iterator.next();
				tmp.setStart();
			}
        }
    }
	
    public void setUpdateRules(Object tmp) throws Exception {
    	
    }

	public abstract String update(Object log) throws Exception;


	/**
	 * Duplicates are kept, so an updater added twice gets every lifecycle call twice.
	 */
	public void setDefaultUpdator(LogUpdator m) {
		if (ADDITIONAL_MODULES==null) ADDITIONAL_MODULES = new LinkedList<LogUpdator> ();
		ADDITIONAL_MODULES.addLast(m);
	}

	/**
	 * The list's monitor is held for the whole run, so code that locks the same list cannot change
	 * it midway. Each element's toString is used as a template, and the first failing query stops
	 * the rest.
	 */
	protected void executeUpdateList(List<?> list, Object obj) throws Exception {
        synchronized(list){
            Iterator<?> iter = list.iterator();
            String query = null;
            while(iter.hasNext()){
                query = (iter.next()).toString();
                executeUpdate(query, obj);
            }
        }
	}

	/**
	 * Expands the template with "${" and "}" as the placeholder markers and obj as the value
	 * source. It returns whatever the shared statement's executeUpdate returns.
	 */
	protected int executeUpdate(String query, Object obj) throws Exception {
		TMP_WORK_BUFFER.setLength(0);
		StringConvertUtil.ConvertString(TMP_WORK_BUFFER, query, obj, "${", "}", true, false);
		return EMS_UPDATE_STATEMENT.executeUpdate(TMP_WORK_BUFFER.toString());
	}

	protected eMsResultSet executeQuery(String query, Object obj) throws Exception {
		TMP_WORK_BUFFER.setLength(0);
		StringConvertUtil.ConvertString(TMP_WORK_BUFFER, query, obj, "${", "}", true, false);
		return EMS_UPDATE_STATEMENT.executeQuery(TMP_WORK_BUFFER.toString());
	}


	protected void finalize() throws Throwable {
		this.TMP_WORK_BUFFER = null;
	}

}
