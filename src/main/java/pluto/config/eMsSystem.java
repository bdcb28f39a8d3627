/*
 * Holds one process-wide Properties set. load replaces it with a file read as UTF-8. The first
 * lookup with nothing loaded reads conf/system.properties and turns any failure into
 * IllegalStateException.
 */
package pluto.config;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

/**
 * 시스템 설정. load 로 읽은 설정 파일을 보관하며, 아무것도 읽지 않은 상태에서 처음 조회하면
 * conf/system.properties 를 읽는다.
 */
public class eMsSystem {
	public static final String DEFAULT_CONFIG_FILE = "conf/system.properties";

	private static Properties SYSTEM_PROPERTY = null;

	public static synchronized void load(String file) throws Exception {
		Properties prop = new Properties();
		try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
			prop.load(in);
		}
		// Assigned only after the whole file parses, so a failed load keeps the previous set.
		SYSTEM_PROPERTY = prop;
	}

	public static synchronized Properties getProperties() {
		// Runs under the class lock, so concurrent first lookups load the default file once.
		if (SYSTEM_PROPERTY == null) {
			try {
				load(DEFAULT_CONFIG_FILE);
			} catch (Exception e) {
				throw new IllegalStateException("cannot load " + DEFAULT_CONFIG_FILE, e);
			}
		}
		return SYSTEM_PROPERTY;
	}

	public static String getProperty(String key) {
		return getProperties().getProperty(key);
	}

	public static String getProperty(String key, String def) {
		return getProperties().getProperty(key, def);
	}
}
