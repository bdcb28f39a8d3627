/*
 * Writes each report as one ERROR log line tagged with category and source, including the
 * throwable.
 */
package pluto.reporter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 오류 보고. 보고는 로그로 남긴다.
 */
public class Reporter {
	private static final Logger log = LoggerFactory.getLogger(Reporter.class);

	public static void report(String category, String source, String key, Throwable thw) {
		log.error("[REPORT][" + category + "][" + source + "] " + key, thw);
	}
}
