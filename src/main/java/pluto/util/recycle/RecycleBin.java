package pluto.util.recycle;

/**
 * 재사용 객체를 빌려주고 돌려받는 풀.
 */
public interface RecycleBin {
	Recycleable getRecycleable() throws Exception;

	void recycle(Recycleable src);

	void destroy(Recycleable src);
}
