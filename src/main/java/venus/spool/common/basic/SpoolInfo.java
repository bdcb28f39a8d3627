/*
 * Holds one post's spool state and converts it to and from flat Properties. toProperties writes
 * scalars under fixed keys, joins spool file entries with commas and prefixes each mapping entry;
 * fromProperties reverses this and parses the two counters as ints. Fields are package-private so
 * same-package code reads them directly, and setters store the given collections by reference.
 */
package venus.spool.common.basic;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import venus.spool.common.task.SpoolControlTask;

/**
 * 한 post 의 스풀 정보 (스풀 파일들, 구분자, 매핑 header, 기본 매핑). SpoolInfoManager 가 post id 로 보관하고
 * &lt;spool.store.directory&gt;/info/&lt;post id&gt;.info 에 properties 로 쓴다.
 */
public class SpoolInfo {
	String ID = null;
	String sendState = null;
	String mappingHeader = null;
	int spoolDivideScheduleSeq = 0;
	String startMemberId = null;
	String lastMemberId = null;
	String spoolDelimit = null;
	String serialDelimit = null;
	/**
	 * Entries are written with their toString; after a round trip each comes back as a String.
	 */
	Vector spoolFilesInfo = new Vector();
	int spoolSize = 0;
	/**
	 * Per-key default values; each is written as DEFAULT_MAPPING.<key>.
	 */
	Properties defaultMapping = new Properties();
	/**
	 * Header name to 0-based position; each is written as HASH_MAPPING.<name>.
	 */
	Map<String, Integer> defaultHashMapping = new HashMap<String, Integer>();

	public void setID(String id) { this.ID = id; }
	public void setSendState(String sendState) { this.sendState = sendState; }
	public void setMappingHeader(String mappingHeader) { this.mappingHeader = mappingHeader; }
	public void setSpoolDivideScheduleSeq(int seq) { this.spoolDivideScheduleSeq = seq; }
	public void setStartMemberId(String startMemberId) { this.startMemberId = startMemberId; }
	public void setLastMemberId(String lastMemberId) { this.lastMemberId = lastMemberId; }
	public void setSpoolDelimit(String spoolDelimit) { this.spoolDelimit = spoolDelimit; }
	public void setSerialDelimit(String serialDelimit) { this.serialDelimit = serialDelimit; }
	public void setSpoolFilesInfo(Vector spoolFilesInfo) { this.spoolFilesInfo = spoolFilesInfo; }
	public void setSpoolSize(int spoolSize) { this.spoolSize = spoolSize; }
	public void setDefaultMapping(Properties defaultMapping) { this.defaultMapping = defaultMapping; }
	public void setDefaultHashMapping(Map<String, Integer> defaultHashMapping) { this.defaultHashMapping = defaultHashMapping; }

	public Properties getDefaultMapping() { return defaultMapping; }
	public Map<String, Integer> getDefaultHashMapping() { return defaultHashMapping; }
	public String getMappingHeader() { return mappingHeader; }
	public String getSpoolDelimit() { return spoolDelimit; }
	public String getSerialDelimit() { return serialDelimit; }
	public Vector getSpoolFilesInfo() { return spoolFilesInfo; }

	public String getSpoolInfoPath() {
		// With ID still null the path ends in "null.info".
		return infoPath(ID);
	}

	static String infoPath(String id) {
		// Example: a working directory "/data/spool" and id "P100" give
		// "/data/spool/info/P100.info".
		return SpoolControlTask.SPOOL_WORKING_DIRECTORY + "/info/" + id + ".info";
	}

	/** 파일에 쓰는 모양: 스풀 파일은 SPOOL_FILES 에 "," 로 잇고, 기본 매핑은 DEFAULT_MAPPING./HASH_MAPPING. 를 붙인다. */
	Properties toProperties() {
		// Null string fields get no key, so they read back as null.
		Properties prop = new Properties();
		put(prop, "ID", ID);
		put(prop, "SEND_STATE", sendState);
		put(prop, "MAPPING_HEADER", mappingHeader);
		put(prop, "DIVIDE_SCHD_SEQ", String.valueOf(spoolDivideScheduleSeq));
		put(prop, "START_MEMBER_ID", startMemberId);
		put(prop, "LAST_MEMBER_ID", lastMemberId);
		put(prop, "SPOOL_DELIMIT", spoolDelimit);
		put(prop, "SERIAL_DELIMIT", serialDelimit);
		put(prop, "SPOOL_SIZE", String.valueOf(spoolSize));
		StringBuilder files = new StringBuilder();
		for (Iterator it = spoolFilesInfo.iterator(); it.hasNext();) {
			// Example: entries a.spl and b.spl become "a.spl,b.spl"; an empty vector writes an
			// empty string.
			files.append(files.length() > 0 ? "," : "").append(it.next());
		}
		put(prop, "SPOOL_FILES", files.toString());
		if (defaultMapping != null) {
			// Only String keys and values are written, since stringPropertyNames skips other
			// types.
			for (String key : defaultMapping.stringPropertyNames()) put(prop, "DEFAULT_MAPPING." + key, defaultMapping.getProperty(key));
		}
		if (defaultHashMapping != null) {
			for (Map.Entry<String, Integer> e : defaultHashMapping.entrySet()) put(prop, "HASH_MAPPING." + e.getKey(), String.valueOf(e.getValue()));
		}
		return prop;
	}

	static SpoolInfo fromProperties(Properties prop) {
		SpoolInfo info = new SpoolInfo();
		info.ID = prop.getProperty("ID");
		info.sendState = prop.getProperty("SEND_STATE");
		info.mappingHeader = prop.getProperty("MAPPING_HEADER");
		// A missing key gives 0. A non-numeric value throws NumberFormatException and stops the
		// whole read.
		info.spoolDivideScheduleSeq = Integer.parseInt(prop.getProperty("DIVIDE_SCHD_SEQ", "0"));
		info.startMemberId = prop.getProperty("START_MEMBER_ID");
		info.lastMemberId = prop.getProperty("LAST_MEMBER_ID");
		info.spoolDelimit = prop.getProperty("SPOOL_DELIMIT");
		info.serialDelimit = prop.getProperty("SERIAL_DELIMIT");
		info.spoolSize = Integer.parseInt(prop.getProperty("SPOOL_SIZE", "0"));
		// Empty pieces are skipped, so an empty or missing SPOOL_FILES yields an empty vector.
		for (String file : prop.getProperty("SPOOL_FILES", "").split(",")) {
			if (file.length() > 0) info.spoolFilesInfo.addElement(file);
		}
		for (String key : prop.stringPropertyNames()) {
			// 16 and 13 are the lengths of "DEFAULT_MAPPING." and "HASH_MAPPING.", so the original
			// key is restored. A non-integer hash position throws NumberFormatException.
			if (key.startsWith("DEFAULT_MAPPING.")) info.defaultMapping.setProperty(key.substring(16), prop.getProperty(key));
			if (key.startsWith("HASH_MAPPING.")) info.defaultHashMapping.put(key.substring(13), Integer.valueOf(prop.getProperty(key)));
		}
		return info;
	}

	private static void put(Properties prop, String key, String value) {
		// Skipping nulls matters because Properties.setProperty rejects a null value.
		if (value != null) prop.setProperty(key, value);
	}

	public String toString() {
		return "SpoolInfo[ID=" + ID + ", sendState=" + sendState + ", mappingHeader=" + mappingHeader + ", files="
				+ spoolFilesInfo + ", size=" + spoolSize + ", lastMemberId=" + lastMemberId + "]";
	}
}
