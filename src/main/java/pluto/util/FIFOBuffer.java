package pluto.util;

import java.util.LinkedList;

/**
 * 용량이 정해진 선입선출 버퍼 (스레드 안전). 비었으면 pop 은 null, 차 있으면 push 는 false.
 * reSize 로 줄여도 들어 있는 것은 남고, 용량 아래로 줄 때까지 push 가 거절된다.
 */
public class FIFOBuffer {
	private final LinkedList<Object> list = new LinkedList<Object>();
	private int capacity;

	public FIFOBuffer(int capacity) {
		this.capacity = capacity;
	}

	public synchronized Object pop() {
		return list.isEmpty() ? null : list.removeFirst();
	}

	public synchronized boolean push(Object o) {
		if (list.size() >= capacity) return false;
		list.addLast(o);
		return true;
	}

	public synchronized int size() {
		return list.size();
	}

	public synchronized void reSize(int capacity) {
		this.capacity = capacity;
	}

	public synchronized boolean contains(Object o) {
		return list.contains(o);
	}

	public synchronized boolean remove(Object o) {
		return list.remove(o);
	}
}
