/*
 * Writes log strings to a file whose name is built from a set directory, prefix, formatted time
 * stamp and suffix, and moves to a new file when the formatted time changes. setRule reads these
 * settings from an XML element and renames ".ing" files left from earlier runs. write calls
 * setTargetFile before each string. At most once a minute, setTargetFile compares the formatted
 * time with CURRENT_DATE and, on a change, closes and renames the old file and opens the next. A
 * file opened for writing carries an extra ".ing" ending until it is rolled over.
 */
package pluto.common.log;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pluto.io.eMsSizeIndexedOutputStream;
import pluto.log.LogChannel;
import pluto.util.Cal;
import pluto.util.xml.XMLUtil;

public class StringIndexedLogChannel extends LogChannel {

    private final static Logger log = LoggerFactory.getLogger(StringIndexedLogChannel.class);

	protected Date                        DATE_INSTANCE                  = new Date();
	protected String	                  BASE_DIRECTORY                 = null;
	protected String	                  FILE_NAME_PREFIX               = null;
	protected String	                  FILE_NAME_SURFIX               = null;
	protected String	                  TIME_STAMP                     = null;
	protected SimpleDateFormat            TIME_STAMP_INSTANCE            = null;
	protected String                      CURRENT_DATE                   = "^^";
	protected eMsSizeIndexedOutputStream WRITER_INSTANCE                = null;
	protected long                        NEXT_CHECK_TIME                = -1;
	protected String                      CURRENT_LOG_FILE_NAME          = null;
	protected String                      CURRENT_LOG_FILE_SWITCHED_NAME = null;
	protected Object                      __LOCK__                       = new Object();


	public StringIndexedLogChannel() {
		// Setting the check time one day in the past makes the first write open a file at once,
		// instead of waiting a minute.
		NEXT_CHECK_TIME = System.currentTimeMillis() - (24 * 60 * 60 * 1000);
		if (log.isDebugEnabled()) {

		}
	}


	protected void setRule(Object info) throws Exception {
		Element LOGGER_ELEMENT = (Element)info;

		this.BASE_DIRECTORY       = XMLUtil.getSubElementAttribute(LOGGER_ELEMENT, "DIRECTORY",  "value");
		this.FILE_NAME_PREFIX     = XMLUtil.getSubElementAttribute(LOGGER_ELEMENT, "PREFIX",     "value");
		this.FILE_NAME_SURFIX     = XMLUtil.getSubElementAttribute(LOGGER_ELEMENT, "SURFIX",     "value");
		this.TIME_STAMP           = XMLUtil.getSubElementAttribute(LOGGER_ELEMENT, "TIMESTAMP",  "value");

		TIME_STAMP_INSTANCE       = new SimpleDateFormat(TIME_STAMP);

		final String prefix = FILE_NAME_PREFIX;
		// Only names ending in the suffix plus ".ing" match, which is the ending setTargetFile
		// gives files still being written.
		final String surfix = FILE_NAME_SURFIX.concat(".ing");
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return (name.startsWith(prefix) && name.endsWith(surfix));
			}
		};

		File base_dir  = new File(this.BASE_DIRECTORY);
		String[] files = base_dir.list(filter);

		int idx = -1;
		File source = null;
		File target = null;
		// list gives null when the directory is missing or unreadable: there is nothing to rename
		for (int i = 0; files != null && i < files.length; i++) {
			// Each leftover file is renamed to prefix + Cal.getSerialDate() + suffix, without
			// ".ing". renameTo's result is not checked, and there is a two-second pause before the
			// next target name is built.
			idx = files[i].indexOf(surfix);
			if (idx >= 0) {
				source = new File(BASE_DIRECTORY + "/" + files[i]);
				target = new File(BASE_DIRECTORY + "/" + FILE_NAME_PREFIX + Cal.getSerialDate() + FILE_NAME_SURFIX);
				source.renameTo(target);
				try { Thread.sleep(2000); } catch (Exception e) {}
			}
		}

	}

	/**
	 * Synchronized, so for each caller the roll-over check and the write happen together and
	 * strings are not interleaved.
	 */
	public synchronized void write(String log) throws Exception {
		setTargetFile();
		WRITER_INSTANCE.writeString(log);
	}


	protected void setTargetFile() throws Exception {
		if (NEXT_CHECK_TIME > System.currentTimeMillis()) return;

		NEXT_CHECK_TIME =  System.currentTimeMillis() + (60 * 1000); // 1분 간격으로 시간 값을 체크.

		DATE_INSTANCE.setTime(System.currentTimeMillis());

		// Example: with TIMESTAMP "HH", PREFIX "p_" and SURFIX ".log", a write at 13:20 after the
		// hour-12 file gives "13", which differs from CURRENT_DATE "12". The hour-12 file is
		// closed and renamed, and BASE_DIRECTORY/p_13.log.ing is opened. Within the same hour, the
		// check ends here.
		if (CURRENT_DATE.equals(TIME_STAMP_INSTANCE.format(DATE_INSTANCE))) return;

		synchronized(__LOCK__) {
			// No writer exists on the first roll-over, so nothing is closed or renamed then.
			if (WRITER_INSTANCE !=null) {
				try{WRITER_INSTANCE.close();}catch(Exception e){}

		        File fileSource  = new File(CURRENT_LOG_FILE_NAME);
		        File fileTarget  = new File(BASE_DIRECTORY + "/" + FILE_NAME_PREFIX + Cal.getSerialDate() + FILE_NAME_SURFIX);
		        fileSource.renameTo(fileTarget);
			}
			CURRENT_DATE = TIME_STAMP_INSTANCE.format(DATE_INSTANCE);

			CURRENT_LOG_FILE_SWITCHED_NAME = BASE_DIRECTORY + "/" + FILE_NAME_PREFIX + CURRENT_DATE;
			CURRENT_LOG_FILE_NAME          = CURRENT_LOG_FILE_SWITCHED_NAME + FILE_NAME_SURFIX + ".ing";

			WRITER_INSTANCE = new eMsSizeIndexedOutputStream(CURRENT_LOG_FILE_NAME, false);
		}
	}
}
