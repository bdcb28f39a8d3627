/*
 * Produces a test-send spool by copying the lines of a prepared target list file, rather than
 * reading rows from the database. setTaskProperty must run first, because it sets the work file id
 * and the TARGET_LIST_FILE path that makeSpoolFile reads. addSpool and release_Resource do
 * nothing. makeSpoolInfo stores the delimiters and test default mappings with
 * SpoolInfoManager.putSpoolInfo and a false flag.
 */
package venus.spool.auto.task;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.io.FileElement;
import pluto.lang.eMsLocale;
import pluto.util.Cal;

import venus.spool.auto.basic.TestDefaultMappingGenerator;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.task.SpoolControlTask;

public class AutoTestSpoolTask extends SpoolControlTask {

	private static final Logger log = LoggerFactory.getLogger(AutoTestSpoolTask.class);

	/**
	 * Path of the input list, taken from TARGET_LIST_FILE in setTaskProperty.
	 */
	protected String targetfile = null;

	public AutoTestSpoolTask() throws Exception { }

	@Override
	public void setTaskProperty(Properties prop) {

		if (TASK_PROPERTY == null) TASK_PROPERTY = new Properties();
		if (prop != null) TASK_PROPERTY.putAll(prop);

		POST_ID = TASK_PROPERTY.getProperty("POST_ID");
		CHANNEL_TYPE = TASK_PROPERTY.getProperty("CHANNEL_TYPE");

		// The "_test_one_" infix keeps these ids apart from the "_real_one_" ids of the
		// database-driven tasks.
		WORK_FILE_ID = POST_ID.concat("_test_one_").concat(Cal.getSerialDate());

		setTaskID(POST_ID);
		setName(POST_ID+"_AutoTestSpoolTask");

		targetfile = TASK_PROPERTY.getProperty("TARGET_LIST_FILE");
	}

	@Override
	public void release_Resource() { }

	@Override
	public void addSpool(Properties prop) { }

	@Override
	public void makeSpoolFile() throws Exception {

		String this_day = Cal.getDayDate();

		// The spool goes into a subdirectory for today's date under SPOOL_WORKING_DIRECTORY and is
		// named WORK_FILE_ID plus ".spool".
		String __SPOOL_FILE_NAME__ = FileElement.CheckSubDirectory(SPOOL_WORKING_DIRECTORY, this_day) +"/"+ WORK_FILE_ID +".spool";

		BufferedReader br = null;
		try {
			openSpooler(__SPOOL_FILE_NAME__);
			// The list file is decoded with the file-system character set.
			br = new BufferedReader(new InputStreamReader(new FileInputStream(targetfile), eMsLocale.FILE_SYSTEM_IN_CHAR_SET));
			while(br.ready()) {
				// Each line read is appended unchanged as one spool line.
				appendSpooler(br.readLine());
			}
		} catch (Exception e) {
			log.error(getName(), e);
			throw e;
		} finally {
			// The spooler is closed even after an error, and the spool is deleted afterwards
			// whenever LIST_APPEND_FLAG is false.
			closeSpooler();
			if (!LIST_APPEND_FLAG) deleteSpooler();
			if (br != null) br.close();
		}
	}

	/**
	 * Copies the target file byte for byte to the spool path in 1024-byte blocks with no charset
	 * conversion; the loop ends when read returns -1.
	 */
	public void makeSpoolFile_TEST() throws Exception {

		String this_day = Cal.getDayDate();

		String __SPOOL_FILE_NAME__ = FileElement.CheckSubDirectory(SPOOL_WORKING_DIRECTORY, this_day) +"/"+ WORK_FILE_ID +".spool";

		InputStream in = null;
		OutputStream out = null;

		try {
			openSpooler(__SPOOL_FILE_NAME__);
			in = new FileInputStream(targetfile);
			out = new FileOutputStream(__SPOOL_FILE_NAME__);

			byte[] buf = new byte[1024];

			int len;
			while( (len=in.read(buf)) > 0 ) {
				out.write(buf, 0, len);
			}
		} catch (Exception e) {
			log.error(getName(), e);
			throw e;
		} finally {
			if (in != null) in.close();
			if (out != null) out.close();
		}
	}

	@Override
	public void execute_initiateError(Throwable thw) {
		log.error(getName(), thw);
	}

	@Override
	protected void makeSpoolInfo() throws Exception {

		mailSpoolInfo = new SpoolInfo();

		mailSpoolInfo.setID(TASK_PROPERTY.getProperty("POST_ID"));
		mailSpoolInfo.setSendState(TASK_PROPERTY.getProperty("SEND_STATE"));
		mailSpoolInfo.setMappingHeader(getMappingHeader());

		mailSpoolInfo.setSpoolDelimit(eMsSystem.getProperty("spool.delimit", "|"));
		String value = TASK_PROPERTY.getProperty("SERIAL_DELIM");
		mailSpoolInfo.setSerialDelimit( (value==null)?"|":value);
		mailSpoolInfo.setSpoolFilesInfo(SPOOL_FILE_LIST);

		// The test generator supplies the default mappings in place of the basic generator used by
		// AutoBaseSpoolTask.
		TestDefaultMappingGenerator __DEFAULT_MAPPING_GENERATOR__ = new TestDefaultMappingGenerator();
		__DEFAULT_MAPPING_GENERATOR__.process(TASK_PROPERTY);

		mailSpoolInfo.setDefaultMapping(__DEFAULT_MAPPING_GENERATOR__.getMapOfDefaultMapping());
		mailSpoolInfo.setDefaultHashMapping(__DEFAULT_MAPPING_GENERATOR__.getMapOfDefaultHashMapping());

		// Stored through putSpoolInfo with a false flag, not registSpoolInfo as in
		// AutoBaseSpoolTask.
		SpoolInfoManager.putSpoolInfo(mailSpoolInfo, false);
	}
}
