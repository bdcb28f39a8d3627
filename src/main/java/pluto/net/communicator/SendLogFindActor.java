/*
 * Searches hourly log files for one or two words by writing a cat-and-grep batch or shell script
 * for each group of files, running it, and streaming its output lines to a telnet stream. init
 * must run first, because it fills the static command strings, directories and limits that
 * execute, quoteWord, commuRuntime and file_list read. execute gets the file names from file_list,
 * builds each script and hands it to commuRuntime, which counts the lines it sends in send_cnt. A
 * thread name found in stop_list, or send_cnt passing max_commu_line_cnt, ends the search early,
 * and the outcome is put in the request's RESULT property.
 */
package pluto.net.communicator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.io.TelnetOutputStream;
import pluto.lang.Name;
import pluto.util.Cal;

public class SendLogFindActor extends Name implements InfoActor{
	private static final Logger log = LoggerFactory.getLogger(SendLogFindActor.class);
	
	//--Properties
	public static String act_dir = null;
	public static String log_dir = null;
	public static String os_str = "win";
	public static String space_str = " ";//SPACE
	public static String log_head = "send_";
	public static String log_tail = ".log";
	
	public static String chmod_str = "chmod 777";
	
	public static String cmd_cat = "cat";
	public static String cmd_grep = "grep";
	public static String cmd_pipe = " | ";
	
	/**
	 * Number of log files joined into one cat command before it is piped to grep and run.
	 */
	public static int add_file_cnt = 2;
	/**
	 * Limit on output lines sent, compared with send_cnt, which adds up over every batch of one
	 * actor.
	 */
	public static int max_commu_line_cnt= 1000;
	
	//--실행 제어
	public static int MAX_EXE_CNT = 5;
	public static int NOW_ACT_CNT = 0;
	/**
	 * Lines sent so far by this actor; commuRuntime raises it, and both it and execute compare it
	 * with max_commu_line_cnt.
	 */
	public int send_cnt = 0;
	
	//--스레드 관리
	public String thread_name = "";
	
	//--중지 스레드 관리==>
	public static List stop_list = Collections.synchronizedList(new ArrayList());
	
	//--initial
	public static void init(Object tmp) throws Exception{
		Properties prop = (Properties)tmp;
		
		// os.str must be set, since equals is called on it; "win" selects batch files,
		// double-quote escaping and separator replacement, and any other value selects shell
		// scripts.
		os_str = prop.getProperty("os.str");
		if(os_str.equals("win")){
			act_dir = separatorReplace(prop.getProperty("grep.dir"),"/");
			log_dir = separatorReplace(prop.getProperty("log.dir"),"/");
			
			cmd_cat = act_dir + File.separator +"cat ";
			cmd_grep = act_dir + File.separator +"grep ";
			
		}else{
			//--unix/linux
			act_dir = prop.getProperty("grep.dir");
			log_dir = prop.getProperty("log.dir");
			
			cmd_cat = "cat ";
			cmd_grep = "grep ";
		}
		
		//--common
		log_head = prop.getProperty("log.head");
		log_tail = prop.getProperty("log.tail");
		
		// These three properties must be present integers, because parseInt throws on a missing or
		// non-numeric value and init then fails.
		add_file_cnt = Integer.parseInt(prop.getProperty("add.file.cnt"));
		max_commu_line_cnt = Integer.parseInt(prop.getProperty("max.commu.line"));
		MAX_EXE_CNT = Integer.parseInt(prop.getProperty("max.exe.cnt"));
		cmd_pipe = " | ";
	}
	
	//--스레드 명칭을 셋팅한다
	public void setThreadName(String name){
		thread_name = name;
	}
	/**
	 * True when this actor's thread_name is in stop_list; it is checked before the search, after
	 * each batch and after each line sent.
	 */
	public boolean stopYN(){
		return stop_list.contains(thread_name);
	}
	public void removeThreadName(){
		stop_list.remove(thread_name);
	}
	public SendLogFindActor(){
		setName("SendLogFindActor"+Cal.getSerialDate());
	}
	
	public void execute(InfoBeans arg) throws Exception {
		//--nothing
	}
		
	/**
	 * Every outcome sets RESULT and returns rather than throwing, except a failure while writing
	 * the script file, which propagates.
	 */
	public void execute(InfoBeans arg, TelnetOutputStream SMTP_BINARY_OUTSTREAM) throws Exception {
		log.info("[execute]...[start]");
		log.info("[THREAD NAME]...["+thread_name+"]");
		
		Properties prop = arg.getArgs();
		send("[NOW_ACT_CNT]"+NOW_ACT_CNT,SMTP_BINARY_OUTSTREAM);
		
		//--동시 작업 제어한다
		if(NOW_ACT_CNT > MAX_EXE_CNT){
			prop.setProperty("RESULT","[act]over act user=>[max:"+MAX_EXE_CNT+"]");
			return;
		}
		
		//--중단 스레스 처리한다
		if(stopYN()){
			prop.setProperty("RESULT","[act]stop order command - excute front");
			return;
		}
		
		// USER_ID (default "test") plus the current millis keeps the script names of concurrent
		// searches apart, and each script name adds another millis.
		String grep_key = prop.getProperty("USER_ID","test")+System.currentTimeMillis();
		String srh_word = prop.getProperty("SRH_WORD");
		String srh_word2 = prop.getProperty("SRH_WORD2");
		String start = prop.getProperty("START");
		String end = prop.getProperty("END");
		
		StringBuffer bat_buffer  = new StringBuffer();
		String bat_file = "";
		String msg = "";
		BufferedWriter out = null;
		
		StringBuffer search_files = new StringBuffer();
		
		// Null only when START is later than END; an empty list skips the loop and ends with
		// "[act]complate".
		ArrayList file_list = file_list(start,end);
		if(file_list==null){
			prop.setProperty("RESULT","[act]log_file not found:"+start+"~"+end);
			return;
		}
		
		int file_list_size = file_list.size();
		for(int i = 0; i < file_list_size; i++){
			log.debug("[NOW_ACT_CNT]"+NOW_ACT_CNT+"[I]"+i);
			// Example with add_file_cnt 2 and five files: i=0 starts "cat f0 ", i=1 adds f1 and,
			// since 1%2 is 1, closes and runs the script; i=2 and i=3 do the same; i=4 starts a
			// batch that the last-file test closes at once.
			if(i%add_file_cnt ==0){
				bat_buffer.setLength(0);
				bat_buffer.append(cmd_cat);
				bat_buffer.append(log_dir+ File.separator +file_list.get(i)+" ");
				search_files.setLength(0);
				search_files.append((String)file_list.get(i));
				
			}else{
				bat_buffer.append(log_dir+ File.separator +file_list.get(i)+" ");
				search_files.append(" "+(String)file_list.get(i));
			}	
			
			if(i%add_file_cnt ==add_file_cnt-1 || i==file_list_size-1){
				bat_buffer.append(cmd_pipe);
				bat_buffer.append(cmd_grep);
				bat_buffer.append(" "+quoteWord(srh_word.trim()));
				
				//--두단어
				if(!srh_word2.equals("")){
					// Each word adds a further grep stage, so a line must hold both words when
					// SRH_WORD2 is non-empty.
					bat_buffer.append(cmd_pipe);
					bat_buffer.append(cmd_grep);
					bat_buffer.append(" "+quoteWord(srh_word2.trim()));
				}
				
				//--WIN
				if(os_str.equals("win")){
					bat_file = act_dir+ File.separator + grep_key +"_"+System.currentTimeMillis()+".bat";
				}else{
					bat_file = act_dir+ File.separator + grep_key +"_"+System.currentTimeMillis()+".sh";
				}
				
				if(log.isDebugEnabled()) log.debug("[bat==>]"+bat_buffer.toString());
				out = new BufferedWriter(new FileWriter(bat_file));
				out.write(bat_buffer.toString());
				out.newLine();
				out.close();
				
				send(" ",SMTP_BINARY_OUTSTREAM);
				send("***** [FILE]"+search_files.toString()+" *****",SMTP_BINARY_OUTSTREAM);
				
				// Output lines of this batch are sent inside commuRuntime; msg only carries how it
				// ended.
				msg = commuRuntime(bat_file,SMTP_BINARY_OUTSTREAM);
				
				log.debug("[SCRIPT]"+bat_buffer.toString());
				log.debug("[SEND_CNT]"+send_cnt);
			
				//--bat delete
				final File act_bat = new File(bat_file);
				// Deleted before the result checks, so neither the error nor the limit return
				// leaves the script behind.
				act_bat.delete();
				if(log.isDebugEnabled()) log.debug("[delete bat==>]"+bat_file);
				
				//--실패한다
				if(msg.startsWith("error ")){
					// commuRuntime reports a caught exception as a message starting with "error ",
					// so the search stops at the first failed batch.
					prop.setProperty("RESULT","[act]"+msg);
					return;
				}
				
				//--초과한다
				if(send_cnt > max_commu_line_cnt || stopYN()){
					// The stop request is tested first, so it wins over the line limit in RESULT.
					if(stopYN()){
						prop.setProperty("RESULT","[act]stop order command - loof file list "+msg);
					}else{
						prop.setProperty("RESULT","[act]over max line=>[max:"+max_commu_line_cnt+"] "+msg);
					}
					return;
				}
				
			}//end if
		}//end for
		
		//--중단 스레스 처리한다
		if(stopYN()){ removeThreadName(); }
		
		prop.setProperty("RESULT","[act]complate");
		log.debug("[execute]...[end]");
	}

	//--검색어를 스크립트용으로 감싼다 (unix는 쉘 해석을 막는다)
	private static String quoteWord(String word){
		// On Windows, CR and LF turn into spaces so the word stays on the script's single line,
		// and % and " are doubled so the batch processor reads them literally.
		if(os_str.equals("win")){
			String escaped = word.replace("\r"," ").replace("\n"," ")
					.replace("%","%%").replace("\"","\"\"");
			return "\""+escaped+"\"";
		}
		// Wraps the word in single quotes, and each embedded quote is closed, escaped and
		// reopened, so it's becomes 'it'\''s' and the shell expands nothing inside it.
		return "'"+word.replace("'","'\\''")+"'";
	}

	//--명령 전송
	protected void send(String source,TelnetOutputStream SMTP_BINARY_OUTSTREAM) throws IOException {
		// null writes nothing, an empty string writes a bare line end, and anything else is
		// written followed by a line end.
		if(source==null){
			return;
			
		}else if(source.length()==0){
			SMTP_BINARY_OUTSTREAM.writeln();
		}else{
			SMTP_BINARY_OUTSTREAM.write(source);
			SMTP_BINARY_OUTSTREAM.writeln();
			
			if(log.isDebugEnabled()) log.info("[COMMU_RESULT]"+source); //--FOR DEBUG
			
			return;
		}
	}//--

	//--Runtime
	protected String commuRuntime(String cmd,TelnetOutputStream SMTP_BINARY_OUTSTREAM){
		// Checked before starting, so a limit or stop reached in an earlier batch starts no new
		// process.
		if(send_cnt > max_commu_line_cnt || stopYN()){
			return (stopYN()?"stop order front commuRuntime":"over send_cnt");
		}
		Process process = null;
		
		try {
			if(!os_str.equals("win")){
				String chmod_exe = chmod_str + space_str + cmd;
				process = Runtime.getRuntime().exec(chmod_exe);
				log.debug("[chmod_str ==>]"+chmod_exe);
				// chmod must finish before exec, or the script may not yet be executable.
				process.waitFor();
			}
			process = Runtime.getRuntime().exec(cmd);
			
			// Only standard output is read, and lines are relayed as they arrive.
			BufferedReader br = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
			
			String line = null;
			
			
			while( (line = br.readLine()) != null ){
				//--cat 명령 에코 라인은 건너뛴다 (명령을 에코하는 win 배치만)
				if(os_str.equals("win") && line.indexOf("Cat ")>=0){
					continue;
				}
				
				if(os_str.equals("win") && line.indexOf("cat ")>=0){
					continue;
				}
				
				send(line,SMTP_BINARY_OUTSTREAM);
				
				// Counted only for lines actually sent, so skipped echo lines do not use up the
				// limit.
				send_cnt++;
				if(send_cnt > max_commu_line_cnt || stopYN()){
					return (stopYN()?"stop order sending":"over send_cnt");
				}
			}
		}catch (Exception e) {
			log.error(getName(), e);
			// The "error " prefix is what execute tests for to end the search.
			return "error " + e;
		}finally{
			// Stops a script cut short at the line limit or by a stop request, and closes its
			// streams, so it never stays blocked on a full pipe.
			if(process != null) process.destroy();
		}
		
		// Returned when the script's output ended within the limit and without a stop request.
		return "complate";
	}//--
	
	
	protected ArrayList file_list(String start,String end){
		// START and END are yyyymmddhh numbers; parseInt throws on non-numeric input.
		int s_time = Integer.parseInt(start);
		int e_time = Integer.parseInt(end);
		if(s_time > e_time){
			return null;
		}
	
		//--날자 변환(hour)
		Calendar cal = Calendar.getInstance();
		// The number is split by division: yyyymmddhh / 1000000 is the year, the next two digits
		// the month (made zero-based for Calendar), then the day and hour.
		int year = s_time/1000000;
		int month= (s_time%1000000)/10000-1;
		int date = (s_time%10000)/100;
		int hour = (s_time%100);
		cal.set(year,month,date,hour,0);
		
		ArrayList fileList = new ArrayList();
		File log_file = null;
		String log_name = "";

		//--yyyymmddhh
		for(int yyyymmddhh=s_time;e_time>=yyyymmddhh;yyyymmddhh=change_date(cal,1)){
			// change_date advances cal by one hour per pass, so hour 23 rolls into hour 0 of the
			// next day; yyyymmddhh order matches time order, so the e_time test ends the loop.
			// Hours with no log_head + yyyymmddhh + log_tail file in log_dir are left out.
			log_name = log_head + yyyymmddhh + log_tail;
			log_file = new File(log_dir + File.separator + log_name);
			if(log_file.exists()){
				fileList.add(log_name);
				if(log.isDebugEnabled()) log.debug("[yyyymmddhh]"+yyyymmddhh);
			}
		}
		
		return fileList;
	}//--
	
	//--change_date(cal,1)
	public static int change_date(Calendar cal,int shour){
		// cal is changed in place rather than copied, which is how the loop in file_list moves
		// forward.
		Calendar ch_day = cal;
		if(shour != 0)ch_day.add(Calendar.HOUR_OF_DAY, shour);
		
		int year = ch_day.get(Calendar.YEAR);
		int month = ch_day.get(Calendar.MONTH)+1;
		int day = ch_day.get(Calendar.DATE);
		int hour = ch_day.get(Calendar.HOUR_OF_DAY);
		
		// The packed value fits an int only for years up to 2147.
		return year*1000000 + month*10000
		 + day*100 + hour;
	}//--
	
	//--String replace for windows
	public static String separatorReplace(String path,String tag){
		String path_str = path;
		int point = 0;	
		
		// Replaces each occurrence of tag with File.separator, removing one character per match,
		// so tag is meant to be a single character.
		while(path_str.indexOf(tag) >= 0){	
			point = path_str.indexOf(tag);
			path_str = path_str.substring(0,point) + File.separator + path_str.substring(point+1);
		}
		
		return path_str;
	}//--
}
