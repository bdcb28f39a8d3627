/*
 * Base class that gives objects a display name and logs info messages prefixed with it.
 */
package pluto.lang;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 이름을 가지는 객체의 기본 클래스. log(String)은 이름을 붙여 기록한다.
 */
public class Name {
	private static final Logger logger = LoggerFactory.getLogger(Name.class);

	protected String name = null;

	public Name() {
		// Defaults to the runtime subclass's simple name until setName changes it.
		this.name = getClass().getSimpleName();
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void log(String msg) {
		logger.info("[{}] {}", getName(), msg);
	}
}
