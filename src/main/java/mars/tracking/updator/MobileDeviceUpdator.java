/*
 * Syncs a device table and a local copy of a delimited list fetched from a URL. The first line of
 * the remote file is a version string and is compared with the first line of the local file. Only
 * when they differ are all rows deleted, the local file rewritten, and each later line split and
 * inserted. The constructor takes one pooled connection, and deviceListUpdate creates the
 * statement and buffer that executeUpdate relies on, so executeUpdate must not run before it. main
 * runs one update and exits with status 1 on failure.
 */
package mars.tracking.updator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.sql.PreparedStatement;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.SqlManager;
import pluto.db.ConnectionPool;
import pluto.db.eMsConnection;
import pluto.db.eMsStatement;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;

public class MobileDeviceUpdator {

	private static final Logger log = LoggerFactory.getLogger(MobileDeviceUpdator.class);
    /**
     * Static, so this one prepared delete statement slot is shared by every instance of the class.
     */
    protected static PreparedStatement		EMS_P_STATEMENT		= null;
    protected StringBuffer	TMP_WORK_BUFFER			= null;
    protected eMsStatement	EMS_UPDATE_STATEMENT = null;
    protected eMsConnection EMS_CONNECTION = null;
    protected String URL_PATH = null; 
    protected String SOURCE_FILE = null;
    protected String DELIM = null;
    protected String LOCAL_FILE_PATH = null;

    public MobileDeviceUpdator(String url_path, String sourceFile, String delim, String localFilePath){
    	URL_PATH = url_path;
    	SOURCE_FILE = sourceFile;
    	DELIM = delim;
    	LOCAL_FILE_PATH = localFilePath;
		try{
			// A failure here is only logged and leaves EMS_CONNECTION null; deviceListUpdate then
			// fails at createStatement, catches that and returns false.
			EMS_CONNECTION      = ConnectionPool.getConnection();
		}catch(Exception ex){
			log.error(ex.getMessage());
		}
	}

    /**
     * 
     * URL에서 CSV 파일을 읽어 버전정보를 비교하여 업데이트 한다.
     * 
     */
    public boolean deviceListUpdate() throws Exception{
    	
    	URLConnection	conn	=	null;
    	InputStream 	in		= null;
    	InputStreamReader	inr	= null;
    	BufferedReader br 		= null;
    	BufferedWriter	bwr		= null;
    	
    	try{
	    	// SOURCE_FILE is joined with a slash, so a trailing slash on URL_PATH would give a
	    	// double slash in the address.
	    	String	downUrl	=	URL_PATH + "/" + SOURCE_FILE;
	    	URL	url	=	new	URL(downUrl);
	    	conn	=	url.openConnection();
	    	in	 =	conn.getInputStream();
	    	inr	 =	new	InputStreamReader(in,"utf-8");
	    	br	 =	new	BufferedReader(inr);
	    	
	    	String localFileVer   = getLocalFileVersion();
	    	boolean firstFlag	= false;
	    	// A missing local file (null) is treated as an empty version, so any non-empty first
	    	// remote line forces a full reload.
	    	if(localFileVer == null){
	    		firstFlag	= true;
	    		localFileVer	= "";
	    	}
	    	String tempStr = null;
	    	int flagCnt = 0;
	    	String	m_sQUERY_DELETE_MOBILE_DEVICE_LIST = SqlManager.getQuery("MobileDevice", "m_sQUERY_DELETE_MOBILE_DEVICE_LIST");
	    	String	m_sQUERY_INSERT_MOBILE_DEVICE_LIST = SqlManager.getQuery("MobileDevice", "m_sQUERY_INSERT_MOBILE_DEVICE_LIST");
	    	
	    	// Both the statement and the buffer must exist before the loop, because executeUpdate
	    	// uses them for every insert.
	    	EMS_UPDATE_STATEMENT	= EMS_CONNECTION.createStatement();
			TMP_WORK_BUFFER		= new StringBuffer(512);		
	    	// If the remote stream is empty the loop never runs, and the method returns true
	    	// without touching the table or the file.
	    	while((tempStr = br.readLine()) != null){  
	    			    	
	    		// Only the first line is the version; equal versions end the run with no change
	    		// and a true result.
	    		if(flagCnt == 0 && localFileVer.equals(tempStr)){
	    			log.debug("로컬버전과 CS서버의 버전이 같으므로 업데이드를 진행하지 않습니다.");
	    			break;
	    		}
	    		
	    		// Every row is deleted before any insert, so a failure partway leaves the table
	    		// partly filled until a later run succeeds.
	    		if(flagCnt == 0 ){//delete sql 날린후 새로 데이터 넣는다.
	    			//delete
	    			EMS_P_STATEMENT	= EMS_CONNECTION.prepareStatement(m_sQUERY_DELETE_MOBILE_DEVICE_LIST);
					EMS_P_STATEMENT.executeUpdate();
					//버전이 다를 때만 로컬 파일을 새로 쓴다.
					bwr	 = new BufferedWriter(new FileWriter(LOCAL_FILE_PATH));
	    		}

			   	// Every line, the version included, is copied, so the next run reads the new
			   	// version from the local file's first line.
			   	bwr.write(tempStr);	//파일 작성
			   	bwr.newLine();
			  
	    		//첫행이 아닌 경우만 insert
	    		if(flagCnt > 0){
		    		// Rows need at least seven delimited fields; a shorter row throws, which the
		    		// catch below handles and the run returns false.
		    		String[] field = StringUtil.split(tempStr, DELIM);
		    		Properties prop = new Properties();
		    		prop.setProperty("NUM",field[0]); 
		    		prop.setProperty("COMPANY",field[1]); 
		    		prop.setProperty("PLATFORM",field[2]); 
		    		prop.setProperty("MODEL_TYPE",field[3]);
		    		prop.setProperty("MODEL_NAME_KO",field[4]);
		    		prop.setProperty("MODEL_NAME_EN",field[5]);
		    		prop.setProperty("KEYWORD",field[6]);
		    		executeUpdate(m_sQUERY_INSERT_MOBILE_DEVICE_LIST,prop);
	    		}
	    		
	    		flagCnt++;  
	    	}
	    	
	    	
    	}catch(Exception ex){
    		ex.printStackTrace();
    		log.error(ex.getMessage());
    		//새 버전을 다 넣지 못했으면 로컬 파일을 지워 다음 실행이 다시 넣게 한다.
    		if(bwr != null) new File(LOCAL_FILE_PATH).delete();
    		return false;
    	}finally{

    		try{ if(EMS_P_STATEMENT != null) EMS_P_STATEMENT.close(); }catch(Exception e){ log.error(e.getMessage()); }
    		if(EMS_UPDATE_STATEMENT != null) EMS_UPDATE_STATEMENT.close();
    		try{
        		if(in != null) in.close();
        		if(inr != null) inr.close();
        		if(br != null) br.close();
        		// The writer is closed last, which flushes the rewritten local file.
        		if(bwr != null) bwr.close();
        	}catch (IOException e) {
        		e.printStackTrace();
        		log.error(e.getMessage());
			}
    	}
    	
    	return true;

    }
    
    /**
     * 
     * 로컬의 CSV파일 버전을 가져온다. csv파일의 첫행에 필수로 버전정보가 있어야 함.
     * 
     * @return String
     */
    private String getLocalFileVersion(){
    	BufferedReader br 		= null;
    	// There are three outcomes. It is null when the file does not exist, "no version" when the
    	// file is empty, and otherwise the first line. Other read errors are logged and leave this
    	// initial empty string.
    	String returnStr = "";
    	
    	try{
    		br	 =	new	BufferedReader(new FileReader(LOCAL_FILE_PATH));
    		returnStr   = br.readLine();
    		if(returnStr == null)	returnStr = "no version";
    	}catch(FileNotFoundException ff){
    		//파일없는경우는 최초 설치시 null을 return 한다.
    		returnStr = null;
    	}catch(Exception ex){
    		ex.printStackTrace();
    		log.error(ex.getMessage());
    	}finally{

    		try{
        		
        		if(br != null) br.close();

        	}catch (IOException e) {
        		e.printStackTrace();
        		log.error(e.getMessage());
			}
    	}
    	
    	return returnStr;

    }

    /**
     * 
     * 쿼리와 쿼리 파라미터를 이용하여 업데이트
     * 
     * @param p_qry
     * @param p_param
     * @return 업데이트된 행 수
     * @throws Exception
     */
    protected int executeUpdate(String p_qry, Object p_param)	throws Exception{
    	
		// The shared buffer is cleared first, so each call builds its SQL from scratch.
		TMP_WORK_BUFFER.setLength(0);
		// ${NAME} placeholders in the query are replaced with values from p_param; e.g.
		// ${MODEL_TYPE} takes the MODEL_TYPE property set by the caller.
		StringConvertUtil.ConvertString(TMP_WORK_BUFFER, p_qry, p_param, "${", "}", true, false);
		
		if(log.isDebugEnabled())	log.debug("original=>[" + p_qry + "]");
		if(log.isDebugEnabled())	log.debug("exec=>"+TMP_WORK_BUFFER.toString());
			
		// The filled text runs as plain SQL on the statement created in deviceListUpdate, and the
		// affected row count is returned.
		return EMS_UPDATE_STATEMENT.executeUpdate(TMP_WORK_BUFFER.toString());
    }

    /**
     * 실행: java mars.tracking.updator.MobileDeviceUpdator URL경로 파일명 구분자 로컬파일경로
     */
    public static void main(String[] args) throws Exception {
    	// Arguments are URL base, file name, delimiter and local file path, in that order; fewer
    	// than four throw an index error before any work.
    	if(!new MobileDeviceUpdator(args[0], args[1], args[2], args[3]).deviceListUpdate()) System.exit(1);
    }

}
