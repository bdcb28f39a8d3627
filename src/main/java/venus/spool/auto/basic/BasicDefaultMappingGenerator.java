package venus.spool.auto.basic;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import pluto.util.StringUtil;
import venus.spool.common.task.SpoolControlTask;

/**
 * 작업 속성으로 기본 매핑을 만든다.
 * <ul>
 * <li>default mapping: 작업 속성 전부. 회원 값이 없는 ${...} 의 기본값이다 (예: ${POST_ID}, ${SUBJECT}).</li>
 * <li>default hash mapping: 매핑 header (MAPPINGHEADER, 비었으면 default.single.mapping.header) 를
 * SERIAL_DELIM (기본 "|") 으로 나눈 이름 -&gt; 회원 매핑 값에서의 위치 (0 부터).</li>
 * </ul>
 */
public class BasicDefaultMappingGenerator {
	protected Properties DEFAULT_MAPPING = new Properties();
	protected Map<String, Integer> DEFAULT_HASH_MAPPING = new HashMap<String, Integer>();

	public void process(Properties prop) throws Exception {
		DEFAULT_MAPPING.putAll(prop);

		String header = prop.getProperty("MAPPINGHEADER");
		if (header == null || header.trim().equals("null") || header.trim().equals("")) header = SpoolControlTask.DEFAULT_SINGLE_MAPPING_HEADER;
		if (header == null) return;
		String[] names = StringUtil.split(header, prop.getProperty("SERIAL_DELIM", "|"));
		for (int i = 0; i < names.length; i++) {
			DEFAULT_HASH_MAPPING.put(names[i].trim(), i);
		}
	}

	public Properties getMapOfDefaultMapping() {
		return DEFAULT_MAPPING;
	}

	public Map<String, Integer> getMapOfDefaultHashMapping() {
		return DEFAULT_HASH_MAPPING;
	}
}
