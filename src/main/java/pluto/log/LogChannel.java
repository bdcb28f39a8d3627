package pluto.log;

/**
 * 로그를 쓰는 채널. setRule 로 설정 (예: XML Element) 을 받고 write 로 한 줄씩 쓴다.
 */
public abstract class LogChannel {
	protected abstract void setRule(Object info) throws Exception;

	public abstract void write(String log) throws Exception;
}
