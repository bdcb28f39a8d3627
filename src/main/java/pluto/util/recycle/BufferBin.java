package pluto.util.recycle;

/**
 * 작업자 (Bufferable) 가 꺼내 쓰는 버퍼.
 */
public interface BufferBin {
	Object popup();

	Object popupNoWait();

	void push(Object src);
}
