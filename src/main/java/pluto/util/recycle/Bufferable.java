package pluto.util.recycle;

/**
 * BufferBin 의 작업자. execute 로 일을 시작하고 setEnd 로 끝낸다.
 */
public interface Bufferable {
	String getName();

	void execute() throws Exception;

	void setEnd() throws Exception;
}
