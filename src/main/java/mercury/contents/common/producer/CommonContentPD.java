/*
 * Builds one post's content. execute_initiate copies the task property into SCHEDULE_INFO. execute
 * then loads attachment paths with the subclass query and converts CONTENT through the subclass.
 * It writes the result to content.store.directory/WORK_FILE_ID and registers it in
 * ContentInfoManager under POST_ID for the send actors. This class never assigns POST_ID,
 * WORK_FILE_ID or the attach query, so they must be set before execute, for example by an
 * overriding initProperty.
 */
package mercury.contents.common.producer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Properties;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsResultSet;
import pluto.db.eMsStatement;
import pluto.lang.eMsLocale;
import pluto.schedule.Task;

/**
 * 포스트 하나의 컨텐츠를 만든다.
 * 스케쥴 정보(task property)의 CONTENT 를 execute_ContentProcess 로 변환하여
 * content.store.directory/WORK_FILE_ID 에 저장하고, ContentInfo 로 ContentInfoManager 에 POST_ID 로 등록한다.
 * 작업 ID 는 POST_ID 이므로 같은 포스트의 스풀, 발송 작업은 이 작업이 끝난 뒤에 수행된다.
 */
public abstract class CommonContentPD extends Task {
	private static final Logger log = LoggerFactory.getLogger(CommonContentPD.class);

	protected String		POST_ID			= null;
	protected Properties	SCHEDULE_INFO	= null;
	protected String		WORK_FILE_ID	= null;
	protected StringBuffer	TMP_BUFFER		= new StringBuffer(1024);
	protected eMsConnection	EMS_CONNECTION	= null;

	/** 첨부 컨텐츠 조회 쿼리(하위 클래스가 만든다). 조회된 ATTACH_PATH 는 차례로 MMS_ATTACH_PATH_n, 그 수는 MMS_ATTACH_CNT 가 된다. */
	protected String	instance_ATTACH_CONTENT_SELECT_QUERY	= null;

	@Override
	public void setTaskProperty(Properties prop) {
		super.setTaskProperty(prop);
		// Tasks sharing this POST_ID, such as the post's spool and send tasks, are tied to this
		// task through the same ID.
		setTaskID(prop.getProperty("POST_ID"));
	}

	protected void initProperty(Properties p_prop) throws Exception {
		SCHEDULE_INFO = p_prop;
	}

	protected abstract String execute_ContentProcess(String src) throws Exception;

	protected abstract String getMappingHeader() throws Exception;

	@Override
	public void execute_initiate() throws Exception {
		initProperty(TASK_PROPERTY);
	}

	@Override
	public void execute_initiateError(Throwable thw) {
		log.error(getName(), thw);
	}

	@Override
	public void execute() throws Exception {
		// Attachments are loaded first, so the MMS_ATTACH_* values are already in SCHEDULE_INFO
		// when the content is converted and registered.
		execute_AttachContent();

		// A missing CONTENT is converted as an empty string.
		String content = execute_ContentProcess(SCHEDULE_INFO.getProperty("CONTENT", ""));

		File dir = new File(eMsSystem.getProperty("content.store.directory"));
		dir.mkdirs();
		try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(dir, WORK_FILE_ID)), eMsLocale.FILE_SYSTEM_IN_CHAR_SET)) {
			out.write(content);
		}

		// Registration happens only after the file is written. If writing throws, send actors find
		// no ContentInfo and log each recipient as a parse failure.
		ContentInfoManager.registContentInfo(POST_ID, new ContentInfo(SCHEDULE_INFO, content));
		log.info(getName() + " content stored: " + WORK_FILE_ID);
	}

	protected void execute_AttachContent() throws Exception {
		// Each call recycles any earlier connection and takes a fresh one from the pool.
		refreshDBConnection();
		eMsStatement stmt = EMS_CONNECTION.createStatement();
		try {
			eMsResultSet rs = stmt.executeQuery(instance_ATTACH_CONTENT_SELECT_QUERY);
			int count = 0;
			while (rs.next()) {
				// Paths are numbered from 1 in row order. For example, two rows give
				// MMS_ATTACH_PATH_1 and MMS_ATTACH_PATH_2 with MMS_ATTACH_CNT "2"; zero rows leave
				// MMS_ATTACH_CNT unset.
				SCHEDULE_INFO.setProperty("MMS_ATTACH_PATH_" + (++count), rs.getString("ATTACH_PATH"));
			}
			rs.close();
			if (count > 0) {
				SCHEDULE_INFO.setProperty("MMS_ATTACH_CNT", String.valueOf(count));
			}
		} finally {
			// The statement is returned to the connection even when the query or a row read
			// throws.
			EMS_CONNECTION.recycleStatement(stmt);
		}
	}

	protected void refreshDBConnection() throws Exception {
		if (EMS_CONNECTION != null) {
			EMS_CONNECTION.recycle();
		}
		EMS_CONNECTION = ConnectionPool.getConnection();
	}

	@Override
	public void release_Resource() {
		if (EMS_CONNECTION != null) {
			EMS_CONNECTION.recycle();
			// Clearing the field keeps a second release from recycling the same connection again.
			EMS_CONNECTION = null;
		}
	}
}
