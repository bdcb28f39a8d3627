package jupiter.mass.actor;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import mercury.contents.common.basic.ContentInfo;
import mercury.contents.common.basic.ContentInfoManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.config.eMsSystem;
import pluto.lang.Name;
import pluto.lang.eMsLocale;
import pluto.util.Cal;
import pluto.util.PlutoLinkedList;
import pluto.util.StringConvertUtil;
import pluto.util.StringUtil;
import pluto.util.recycle.BufferBin;
import pluto.util.recycle.Bufferable;
import venus.spool.common.basic.SpoolInfo;

/**
 * 수신자 한 명씩 발송하는 Actor 의 기본 클래스.
 * <p>
 * execute() 가 시작한 스레드는 setEnd() 까지 INNER_BUFFERED_BIN 에서 꺼낸 항목을 RCPT_TO 에 두고 work() 를
 * 부른다. 항목 하나는 스풀 줄 (venus.spool.common.parser.SpoolAnalyzer 의 형식) 여러 개를 RCPT_DELIMIT 로
 * 이은 문자열이다. 결과는 resultLog 가 &lt;log.dir&gt;/send_&lt;yyyyMMddHH&gt;.log 에 수신자마다 한 줄
 * (시각|코드 54 성공, 55 실패|post id|member id|수신 번호|return code|text) 로 쓴다.
 */
public abstract class AbstractSingleRcptCommunicationActor extends Name implements Bufferable, Runnable {
	private static final Logger logger = LoggerFactory.getLogger(AbstractSingleRcptCommunicationActor.class);

	/** push 되는 항목 하나 안에서 스풀 줄을 잇는 문자 */
	public static final String RCPT_DELIMIT = "\n";

	/** 스풀 한 줄의 필드 수. 마지막 필드 (매핑) 는 구분자를 품을 수 있다. */
	static final int SPOOL_FIELD_COUNT = 18;

	static final String RETURN_CODE_SEND_FAIL = "20";
	static final String RETURN_CODE_PARSE_FAIL = "30";

	static String LOG_DIR = eMsSystem.getProperty("log.dir", "run/log");
	private static final String LOG_HEAD = eMsSystem.getProperty("log.head", "send_");
	private static final String LOG_TAIL = eMsSystem.getProperty("log.tail", ".log");
	private static final Object LOG_LOCK = new Object();

	static {
		new File(LOG_DIR).mkdirs();
	}

	/** Push Actor 의 예약 시각 분산 (모든 Actor 가 함께 쓴다) */
	protected static Integer spareMinute = 0;
	protected static AtomicInteger totalSendCount = new AtomicInteger();

	protected BufferBin INNER_BUFFERED_BIN = null;
	/** 이 Actor 가 보내는 post 의 스풀 정보 (구분자, 매핑 header, 기본 매핑) */
	protected SpoolInfo SPOOL_INFO = null;

	protected Object RCPT_TO = null;
	protected PlutoLinkedList PARSED_RCPT_INFO = new PlutoLinkedList();
	protected String[] RCPT_ARRAY = null;
	protected MemberHash _MEMBER_HASH_ = new MemberHash();
	protected SendState sendState = new SendState();
	protected int CURR_STEP = -1;
	protected long connection_delay = 0;

	private volatile boolean END_FLAG = false;
	private volatile boolean WORKING = false;

	public AbstractSingleRcptCommunicationActor() throws Exception {
	}

	protected abstract void work() throws Exception;

	protected abstract void success_process(String[] rcpt);

	protected abstract void all_error_process();

	protected void error_process(String[] rcpt) {
		resultLog(rcpt, "55", sendState.getRETURN_CODE(), getName() + " fail", sendState.getLogLevel());
	}

	public void execute() throws Exception {
		Thread thread = new Thread(this, getName());
		thread.setDaemon(true);
		thread.start();
	}

	public void setEnd() throws Exception {
		END_FLAG = true;
	}

	/** 꺼낸 항목을 처리하는 중이면 true */
	boolean isWorking() {
		return WORKING;
	}

	public void run() {
		while (!END_FLAG) {
			// 꺼내기 전에 표시하므로, 버퍼가 비었고 WORKING 이 false 이면 꺼낸 것은 모두 처리된 것이다.
			WORKING = true;
			try {
				if (RCPT_TO == null) RCPT_TO = INNER_BUFFERED_BIN.popupNoWait();
				if (RCPT_TO == null) {
					WORKING = false;
					Thread.sleep(100L);
					continue;
				}
				work();
			} catch (Throwable thw) {
				// work() 밖으로 나온 오류: 남은 수신자는 모두 실패로 기록한다.
				logger.error(getName(), thw);
				if (RCPT_TO != null) splitRcptInfo();
				RCPT_ARRAY = null;
				all_error_process();
			}
			WORKING = false;
		}
	}

	/** RCPT_TO 의 스풀 줄들을 PARSED_RCPT_INFO 에 더하고 RCPT_TO 를 비운다. */
	protected PlutoLinkedList splitRcptInfo() {
		if (RCPT_TO == null) return null;
		String[] lines = RCPT_TO.toString().split(RCPT_DELIMIT);
		RCPT_TO = null;
		for (String line : lines) {
			if (line.length() > 0) PARSED_RCPT_INFO.addLast(line);
		}
		return PARSED_RCPT_INFO;
	}

	/**
	 * 스풀 한 줄을 RCPT_ARRAY 와 _MEMBER_HASH_ 로 나눈다. _MEMBER_HASH_ 는 기본 매핑 위에 매핑 header 의 이름으로
	 * 회원의 매핑 값과 POST_ID, TMS_M_ID, TMS_M_TOKEN, TMS_M_NAME 을 얹은 것이고, RCPT_ARRAY[4] 는 post 의
	 * 컨텐츠의 ${...} 를 그 값으로 채운 것이다. 필드가 모자라거나 post 의 컨텐츠가 없으면 "55" 를 기록하고 false.
	 */
	protected boolean parseRcptInfo(Object entry) {
		String[] array = null;
		try {
			array = entry.toString().split(Pattern.quote(SPOOL_INFO.getSpoolDelimit()), SPOOL_FIELD_COUNT);
			if (array.length < SPOOL_FIELD_COUNT) throw new Exception("malformed spool line");
			ContentInfo contentInfo = ContentInfoManager.getContentInfo(array[1]);
			if (contentInfo == null) throw new Exception("no content of post " + array[1]);

			_MEMBER_HASH_.clear();
			Properties defaultMapping = SPOOL_INFO.getDefaultMapping();
			if (defaultMapping != null) {
				for (String key : defaultMapping.stringPropertyNames()) _MEMBER_HASH_.put(key, defaultMapping.getProperty(key));
			}
			String header = SPOOL_INFO.getMappingHeader();
			if (header != null && array[17].length() > 0) {
				String[] names = StringUtil.split(header, SPOOL_INFO.getSerialDelimit());
				String[] values = StringUtil.split(array[17], SPOOL_INFO.getSerialDelimit());
				for (int i = 0; i < names.length && i < values.length; i++) _MEMBER_HASH_.put(names[i].trim(), values[i]);
			}
			_MEMBER_HASH_.put("POST_ID", array[1]);
			_MEMBER_HASH_.put("TMS_M_ID", array[2]);
			_MEMBER_HASH_.put("TMS_M_TOKEN", array[3]);
			_MEMBER_HASH_.put("TMS_M_NAME", array[5]);

			StringBuffer buffer = new StringBuffer(512);
			StringConvertUtil.ConvertString(buffer, contentInfo.getContent(), _MEMBER_HASH_, "${", "}", true, false);
			array[4] = buffer.toString();
			RCPT_ARRAY = array;
			return true;
		} catch (Exception e) {
			logger.error(getName() + " parse fail: " + entry, e);
			sendState.set(RETURN_CODE_PARSE_FAIL, (short) 1);
			resultLog(array, "55", sendState.getRETURN_CODE(), "parse fail " + e.getMessage(), sendState.getLogLevel());
			return false;
		}
	}

	/** 한 수신자의 발송 시작: 이후의 실패는 발송 실패 (20) 로 기록된다. */
	protected void start_process(String[] rcpt) throws Exception {
		sendState.set(RETURN_CODE_SEND_FAIL, (short) 1);
	}

	/** PARSED_RCPT_INFO 에 남은 수신자를 모두 실패로 기록한다. */
	protected void parsedListAllErrorProcess() {
		while (PARSED_RCPT_INFO.size() > 0) {
			if (parseRcptInfo(PARSED_RCPT_INFO.removeFirst())) error_process(RCPT_ARRAY);
		}
	}

	/** 발송 로그에 한 줄을 쓴다. rcpt 가 null 이면 쓰지 않는다. */
	protected void resultLog(String[] rcpt, String code, String returnCode, String returnText, short level) {
		if (rcpt == null) return;
		String serialDate = Cal.getSerialDate();
		String line = serialDate + "|" + code + "|" + field(rcpt, 1) + "|" + field(rcpt, 2) + "|" + field(rcpt, 3) + "|"
				+ returnCode + "|" + returnText + "\n";
		String file = LOG_DIR + "/" + LOG_HEAD + serialDate.substring(0, 10) + LOG_TAIL;
		try {
			synchronized (LOG_LOCK) {
				Files.write(Paths.get(file), line.getBytes(Charset.forName(eMsLocale.CHAR_SET)), StandardOpenOption.CREATE,
						StandardOpenOption.APPEND);
			}
		} catch (Exception e) {
			logger.error(getName() + " send log: " + line, e);
		}
	}

	private static String field(String[] array, int index) {
		return index < array.length ? array[index] : "";
	}

	/** 회원의 값 (이름 -&gt; 값) */
	protected static class MemberHash extends HashMap<String, String> {
		public String getAsString(String key) {
			return get(key);
		}

		public String getAsString(String key, String def) {
			String value = get(key);
			return value == null ? def : value;
		}
	}

	/** 지금 수신자의 실패 코드와 로그 수준 */
	protected static class SendState {
		private String RETURN_CODE = RETURN_CODE_SEND_FAIL;
		private short LOG_LEVEL = 1;

		void set(String returnCode, short logLevel) {
			RETURN_CODE = returnCode;
			LOG_LEVEL = logLevel;
		}

		public String getRETURN_CODE() {
			return RETURN_CODE;
		}

		public short getLogLevel() {
			return LOG_LEVEL;
		}
	}
}
