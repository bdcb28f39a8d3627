package pluto.util.recycle;

/**
 * RecycleBin 에 담기는 객체. setEnd 는 풀에 자리가 없어 버려질 때 불린다.
 */
public interface Recycleable {
	String getName();

	void setEnd();
}
