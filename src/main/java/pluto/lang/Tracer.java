/*
 * Logs errors at ERROR level with the given source in brackets before the message.
 */
package pluto.lang;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tracer {
	private static final Logger log = LoggerFactory.getLogger(Tracer.class);

	public static void error(String source, String msg, Throwable thw) {
		log.error("[" + source + "] " + msg, thw);
	}
}
