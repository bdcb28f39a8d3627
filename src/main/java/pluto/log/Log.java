package pluto.log;

/**
 * 로그를 남기는 객체의 표시 인터페이스.
 */
public interface Log {
}
