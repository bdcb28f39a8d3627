package pluto.net.communicator;

import java.util.Properties;

/**
 * info 요청의 인자. actor 는 결과를 RESULT 로 돌려 넣는다.
 */
public class InfoBeans {
	private final Properties args;

	public InfoBeans(Properties args) {
		this.args = args;
	}

	public Properties getArgs() {
		return args;
	}
}
