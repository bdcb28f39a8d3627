package pluto.log;

/**
 * 로그 구성기. 하나의 인스턴스를 나누어 쓴다.
 */
public class Composer {
	private static final Composer INSTANCE = new Composer();

	public static Composer getComposerInstance() {
		return INSTANCE;
	}
}
