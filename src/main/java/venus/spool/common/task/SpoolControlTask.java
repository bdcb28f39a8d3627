package venus.spool.common.task;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.compress.ZipFileManager;
import pluto.config.eMsSystem;
import pluto.io.FileElement;
import pluto.io.eMsFileWriter;
import pluto.log.Composer;
import pluto.log.Log;
import pluto.schedule.Task;
import pluto.util.Cal;

import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;
import venus.spool.common.parser.SpoolAnalyzer;
import venus.spool.common.popper.Popper;

/**
 * 발송용 spool 파일 생성을 담당한다.
 * 이 클래스를 상속한 각 채널의 스풀 작업 클래스는 addSpool 메소드를 각 채널에 맞게 작성하기만 하면 된다.
 */
public abstract class SpoolControlTask extends Task implements Log {
	private static final Logger log = LoggerFactory.getLogger(SpoolControlTask.class);
	
	public static String SPOOL_WORKING_DIRECTORY     = null;
	public static String SPOOL_WORKING_URL           = null;
	public static int    SPOOL_LIMIT                 = 100000;
	public static String DEFAULT_SINGLE_MAPPING_HEADER = null;
	
	protected String     POST_ID                     = null;
	protected String     CHANNEL_TYPE                = null;
	
	protected String               rowid             = null;
	protected String               os                = null;
	protected String               notiflag          = null;
	
	/* WORK VARIABLE */
	protected boolean              APPEND_TOTAL_SPOOL             = false; /* 전체 데이터 덧붙여 저장 */
	
	protected eMsFileWriter        BUFFERED_SPOOL_WRITER          = null;
	protected String               BUFFERED_SPOOL_WRITER_FILE_NAME            = null;
	protected String               BASE_BUFFERED_SPOOL_WRITER_FILE_NAME       = null;
	protected boolean              LIST_APPEND_FLAG               = false; /* 리스트에서 레코드 덧붙여졌는지 여부 */
	
	protected boolean              COMPRESS_FLAG                  = false; /* 압축 flag */
	
	protected int                  SPOOL_ATTACH_COUNT             = 0;
	protected  int                 SPOOL_FILE_INDEX                = 0;
	
	protected SpoolInfo            mailSpoolInfo                  = null;
	protected Composer             composer                       = null;
	protected SpoolAnalyzer        SPOOL_ANALYZER                 = null;
	protected eMsFileWriter        SPOOL_ERROR_STORE_WRITER       = null;
	protected Popper               SPOOL_POPPER                   = null;
	
	protected Vector               SPOOL_FILE_LIST                = new Vector();
	protected Vector               SPOOL_FILE_URL_LIST            = new Vector();

	protected String               WORK_FILE_ID                   = null;
	
	protected Properties           MAPPING_HEADER_INFO            = null;
	
	protected String               lastSpoolMemberId              = "0";

	protected int                  addSpoolCount                  = 0;
	
	static {
		try {
			SPOOL_WORKING_DIRECTORY  = eMsSystem.getProperty("spool.store.directory");
			SPOOL_WORKING_URL        = eMsSystem.getProperty("spool.store.url");
			SPOOL_LIMIT              = Integer.parseInt(eMsSystem.getProperty("spool.limit", "100000"));
			DEFAULT_SINGLE_MAPPING_HEADER = eMsSystem.getProperty("default.single.mapping.header");
		}
		catch (Exception e) {
			log.error(e.getMessage());
			System.exit(1);
		}
	}
	
	public SpoolControlTask() throws Exception {
		this(TYPE_ONCE, 60000L);
	}
	
	public SpoolControlTask(short type) throws Exception {
		this(type, 60000L);
	}
	
	public SpoolControlTask(short type, long interval) throws Exception {
		super(type, interval);
	
		this.composer = Composer.getComposerInstance();
		
		this.SPOOL_ANALYZER = SpoolAnalyzer.getSpoolAnalyzer();
		
		this.SPOOL_FILE_LIST = new Vector();
		this.SPOOL_FILE_URL_LIST = new Vector();
		
		this.COMPRESS_FLAG = "true".equals(eMsSystem.getProperty("spool.compress"));
		
	}
	
	/**
	 * 스풀 파일을 열 수 있도록 스풀 작업 공간에 스풀 파일을 저장 할 수 있는 파일을 생성한다.
	 * LIST_APPEND_FLAG 를 초기화 한다.
	 * @param   filename  String : 생성할 파일 이름
	 */
	protected void openSpooler(String filename) throws Exception {
		closeSpooler();
		
		this.BUFFERED_SPOOL_WRITER = new eMsFileWriter(filename);
		this.BUFFERED_SPOOL_WRITER_FILE_NAME = this.BASE_BUFFERED_SPOOL_WRITER_FILE_NAME = filename;
		this.LIST_APPEND_FLAG = false;
		this.SPOOL_ATTACH_COUNT = 0;
		this.SPOOL_FILE_INDEX = 0;
	}
	protected String openNextSpooler() throws Exception {
		closeSpooler();
		
		this.BUFFERED_SPOOL_WRITER_FILE_NAME = this.BASE_BUFFERED_SPOOL_WRITER_FILE_NAME.concat(".").concat(String.valueOf(SPOOL_FILE_INDEX++));
		this.BUFFERED_SPOOL_WRITER = new eMsFileWriter(this.BUFFERED_SPOOL_WRITER_FILE_NAME, false);
		
		return BUFFERED_SPOOL_WRITER_FILE_NAME;
	}
	protected void appendSpooler(String spool) throws Exception {
		this.BUFFERED_SPOOL_WRITER.write(spool);
		this.BUFFERED_SPOOL_WRITER.newLine();
		this.BUFFERED_SPOOL_WRITER.flush();
		
		this.LIST_APPEND_FLAG = true;
	}
	
	/**
	 * 스풀 파일 작성했던 writer 를 닫고, 성공적으로 작성된 파일이면 스풀 파일을 압축 후에 관리를 위해 스풀 리스트에 등록을 한다.
	 */
	protected void closeSpooler() {
		if(this.BUFFERED_SPOOL_WRITER == null) return;
		
		String realFileName = null;
		
		try { BUFFERED_SPOOL_WRITER.flush(); } catch (Exception x) {}
		try { BUFFERED_SPOOL_WRITER.close(); } catch (Exception x) {}
		
		realFileName = BUFFERED_SPOOL_WRITER_FILE_NAME;
		
		if (LIST_APPEND_FLAG == false) {
			// 리스트 파일에 데이터가 없을 경우 등록하지 않는다
			return;
		}

		/* 파일이 실제 생성된 경우에는 리스트에 등록을 처리한다. */
		if (COMPRESS_FLAG) {
			int i = BUFFERED_SPOOL_WRITER_FILE_NAME.lastIndexOf("/");
			String base = i == -1 ? "" : BUFFERED_SPOOL_WRITER_FILE_NAME.substring(0,i);
			String fileName = BUFFERED_SPOOL_WRITER_FILE_NAME.substring(i+1);

			try {
				realFileName = ZipFileManager.makeZip(base, fileName, false);                   
			} catch (Exception x) {
				log.error(getName()+" Error while creating zip file - "+BUFFERED_SPOOL_WRITER_FILE_NAME, x);
			}
		}

		String __SPOOL_FILE_URL_NAME__ = SPOOL_WORKING_URL + "/" +  // spool file url
			realFileName.substring(SPOOL_WORKING_DIRECTORY.length()+1);

		SPOOL_FILE_LIST.addElement(realFileName);                       // spool file 등록
		SPOOL_FILE_URL_LIST.addElement(__SPOOL_FILE_URL_NAME__);        // spool file url 등록 

		if (log.isDebugEnabled()) log.debug(" Spool Registered : "+realFileName);

		if (LIST_APPEND_FLAG == true) {
			return;
		}

		// 리스트 파일에 데이터가 없을 경우 파일은 삭제 한다
		try {
			(new File(BUFFERED_SPOOL_WRITER_FILE_NAME)).delete();
			BUFFERED_SPOOL_WRITER = null;                   
		} catch(Exception e) {
			log.error(BUFFERED_SPOOL_WRITER_FILE_NAME, e);
		}
	}
	
	protected void deleteSpooler() {
		if(this.BUFFERED_SPOOL_WRITER == null) return;
		try { BUFFERED_SPOOL_WRITER.flush(); } catch (Exception x) {}
		try { BUFFERED_SPOOL_WRITER.close(); } catch (Exception x) {}
		
		this.BUFFERED_SPOOL_WRITER = null;
		
		try {
			(new File(BUFFERED_SPOOL_WRITER_FILE_NAME)).delete();
		} catch(Exception e) {
			log.error(BUFFERED_SPOOL_WRITER_FILE_NAME, e);
		}
	}
	
	@Override
	public void release_Resource() {
		this.closeSpooler();
	}
	
	@Override
	public void execute() throws Exception {
		boolean success = true;
		Exception x = null;
		
		try {
			execute_Startup();
			makeSpoolFile();
			makeSpoolInfo();
		}
		catch (Exception ex) {
			success = false;
			x = ex;
		}
		finally {
			execute_Finish(success);
		}
		if (x != null) throw x;
	}
	
	public SpoolInfo getSpoolInfo() {
		return mailSpoolInfo;
	}
	
	protected String getMappingHeader() throws Exception {
		String value = this.TASK_PROPERTY.getProperty("MAPPINGHEADER");
		if(value==null || value.trim().equals("null") || value.trim().equals("")) value = DEFAULT_SINGLE_MAPPING_HEADER;
		return value;
	}
	
	protected void makeSpoolInfo() throws Exception {
		mailSpoolInfo = new SpoolInfo();
		mailSpoolInfo.setID(this.TASK_PROPERTY.getProperty("POST_ID"));
		mailSpoolInfo.setSendState(this.TASK_PROPERTY.getProperty("SEND_STATE"));
		mailSpoolInfo.setMappingHeader(getMappingHeader());
		mailSpoolInfo.setSpoolDivideScheduleSeq(Integer.parseInt(this.TASK_PROPERTY.getProperty("DIVIDE_SCHD_SEQ", "0")));
		mailSpoolInfo.setStartMemberId(this.TASK_PROPERTY.getProperty("START_MEMBER_ID", "0"));
		if(lastSpoolMemberId == null || "".equals(lastSpoolMemberId)) {
			lastSpoolMemberId = "0";
		}
		mailSpoolInfo.setLastMemberId(lastSpoolMemberId);
		
		mailSpoolInfo.setSpoolDelimit(eMsSystem.getProperty("spool.delimit", "|"));

		String value = this.TASK_PROPERTY.getProperty("SERIAL_DELIM");
		mailSpoolInfo.setSerialDelimit(value==null?"|":value);
		mailSpoolInfo.setSpoolFilesInfo(this.SPOOL_FILE_LIST);
		mailSpoolInfo.setSpoolSize(this.addSpoolCount);
		log.info("SpoolControlTask make SpoolInfo ["+mailSpoolInfo.toString()+"]");
		
		SpoolInfoManager.registSpoolInfo(mailSpoolInfo);
	}
	
	public void makeSpoolFile() throws Exception {
		/* SPOOL FILE 생성 */
		String this_day = Cal.getDayDate();
		String __SPOOL_FILE_NAME__ = FileElement.CheckSubDirectory(SPOOL_WORKING_DIRECTORY, this_day) + "/" + this.WORK_FILE_ID + ".spool";
		try {
			openSpooler(__SPOOL_FILE_NAME__);
			if(log.isDebugEnabled()) log.debug("OPEN Spool=>"+__SPOOL_FILE_NAME__);
			this.execute_ListLoad(this.TASK_PROPERTY);
		}
		catch (Exception e) {
			log.error(getName(), e);
			throw e;
		}
		finally {
			this.closeSpooler();
			
			if(!LIST_APPEND_FLAG) {
				this.deleteSpooler();
				if(log.isDebugEnabled()) log.debug("NO APPEND LIST FILE");
			}
		}
	}
	
	
	protected void execute_ListLoad(Properties filter) throws Exception {
	}
	
	protected void execute_Startup() throws Exception {
	}
	protected void execute_Finish(boolean success) throws Exception {
	}
	
	/**
	 * 스풀작업 클래스별로 스풀 파일의 한 행을 추가하기 위한 메소드
	 * 작업하는 대상테이블에 따라 달라지므로 각 채널에 맞게 구현해야 함
	 * @param   info  Properties
	 */
	protected abstract void addSpool(Properties info) throws Exception ;
	public void setMAPPING_HEADER_INFO(Properties mAPPING_HEADER_INFO) {
		if(mAPPING_HEADER_INFO != null) {
			this.MAPPING_HEADER_INFO = new Properties();
			this.MAPPING_HEADER_INFO.putAll(mAPPING_HEADER_INFO);
		}
	}
}
