/*
 * Keeps objects in a circular doubly linked chain around a sentinel header entry, whose next is
 * the first element and whose previous is the last, so inserts and removals at either end need no
 * null checks. Null values are dropped on insert, so every stored element is non-null. The list is
 * also its own iterator: iterator() resets a shared cursor and returns this, so only one traversal
 * runs at a time, and toString() restarts it.
 */
package pluto.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 双方向リンクリスト<br>
 * ＊＊＊重要＊＊＊ <br>
 * 
 * NULLを追加する操作は無視される
 * 
 */
public class PlutoLinkedList implements List, Iterator {
	private static final Logger log = LoggerFactory.getLogger(PlutoLinkedList.class);

	/** list of element */
	private transient Entry header = new Entry(null, null, null);

	/**
	 * 数
	 */
	private transient int size = 0;

	/**
	 * last return entry
	 */
	private Entry lastReturned = null;

	/**
	 * クリア
	 */
	public PlutoLinkedList() {
		// An empty list is the header linked to itself in both directions; each traversal stops
		// when it comes back to the header.
		header.next = header.previous = header;
	}

	/**
	 * クリア
	 */
	public void clear() {
		// Clearing just relinks the header to itself, which cuts off the old entries, and size is
		// reset to match.
		header.next = header.previous = header;
		size = 0;
	}

	/**
	 * 数を返す
	 * 
	 * @return 数
	 */
	public int size() {
		return size;
	}

	/**
	 * イテレーター取得
	 * 
	 * @return this
	 */
	public Iterator iterator() {
		// Points the shared cursor at the header so the first next() returns the first element;
		// any later iterator() call, including the one inside toString(), restarts a traversal
		// already in progress.
		lastReturned = header;
		return this;
	}

	/**
	 * 追加
	 * 
	 * @param obj
	 *            要素
	 */
	public boolean add(Object obj) {
		// Inserting before the header puts the element at the tail, so add and addLast act the
		// same; true is returned even when a null was dropped.
		addBefore(obj, header);
		return true;
	}

	/**
	 * 最後に追加
	 * @param o
	 */
	public void addLast(Object o) {
		addBefore(o, header);
	}

	/**
	 * 最初に追加
	 * 
	 * @param o
	 *            element
	 */
	public void addFirst(Object o) {
		// Inserting before the current first entry makes the new one first; on an empty list
		// header.next is the header itself, so this matches addLast.
		addBefore(o, header.next);
	}

	/**
	 * 前に追加
	 * 
	 * @param o
	 *            要素
	 * @param e
	 *            　要素
	 */
	private void addBefore(Object o, Entry e) {
		// Null is ignored without touching size, which keeps next() and toString() free of null
		// elements.
		if (o == null)
			return;
		// The new entry points forward to e and back to e's old predecessor, and the next two
		// lines point those neighbours at it; e.g. adding B before the header of [A] sets A.next =
		// B and header.previous = B.
		Entry newEntry = new Entry(o, e, e.previous);
		newEntry.previous.next = newEntry;
		newEntry.next.previous = newEntry;
		size++;
	}

	/**
	 * 最初の要素を取得後削除
	 * 
	 * @return 要素
	 */
	public Object removeFirst() {
		// On an empty list header.next is the header, whose element is null, and remove then
		// throws NoSuchElementException, so nothing is returned.
		Object first = header.next.element;
		remove(header.next);
		return first;
	}

	/**
	 * 最後の要素を取得後削除
	 * 
	 * @return 要素
	 */
	public Object removeLast() {
		Object last = header.previous.element;
		remove(header.previous);
		return last;
	}

	/**
	 * 削除
	 * 
	 * @param e
	 *            要素 if any.
	 */
	private void remove(Entry e) {
		// Guarding the header keeps the circle intact; this also makes remove() throw if called
		// right after iterator() and before next().
		if (e == header)
			throw new NoSuchElementException();
		// Unlinks e by joining its neighbours; e keeps its own links, so a cursor resting on e can
		// still follow e.next afterwards.
		e.previous.next = e.next;
		e.next.previous = e.previous;
		size--;
	}

	// ////////////////////////////////内部クラス

	/**
	 * 内部クラス
	 * 
	 */
	private static class Entry {
		Object element;

		Entry next;

		Entry previous;

		/**
		 * コンストラクター
		 * 
		 * @param element
		 *            要素
		 * @param next
		 *            要素
		 * @param previous
		 *            要素
		 */
		Entry(Object element, Entry next, Entry previous) {
			this.element = element;
			this.next = next;
			this.previous = previous;
		}
	}

	/**
	 * 後続をもつか
	 * 
	 * @return 後続をもつか
	 */
	public boolean hasNext() {
		// The cursor has more only if its successor is not the header; right after iterator() this
		// asks whether the list is empty.
		return lastReturned.next != header;
	}

	/**
	 * 次の要素取得
	 * 
	 * @return 次の要素
	 */
	public Object next() {
		// Callers must check hasNext() first: past the last element the cursor lands on the
		// header, whose element is null.
		lastReturned = lastReturned.next;
		return lastReturned.element;
	}

	/**
	 * 削除
	 * 
	 *  
	 */
	public void remove() {
		// Removes the entry last returned by next(); the cursor stays on it, so the following
		// next() continues with its successor.
		remove(lastReturned);
	}

	/**
	 * 内部ヒープの文字列
	 * 
	 * @return ＳＴＲＩＮＧ
	 */
	public synchronized String toString() {

		StringBuffer buffer = null;
		try {
			buffer = new StringBuffer(512);
			buffer.append("[");
			for (Iterator iter = iterator(); iter.hasNext();) {
				Object element = iter.next();
				// addBefore drops nulls, so toString() is called on each element without a null
				// check.
				buffer.append(element.toString());
				buffer.append(",");
			}
			// 末尾のカンマを除去(空のときは "[" を残す)
			if (buffer.length() > 1)
				buffer.setLength(buffer.length() - 1);
			// The trailing comma was trimmed, so "[A,B," becomes "[A,B]"; an empty list leaves
			// only "[", giving "[]".
			buffer.append("]");
			return buffer.toString();
		} catch (RuntimeException e) {
			throw e;
		} finally {
			buffer = null;
		}

	}

	/**
	 * テストメソッド
	 * 
	 * @param args
	 *            引数
	 * @throws Exception
	 *             if any.
	 */
	public static void main(String[] args) throws Exception {

		PlutoLinkedList list = new PlutoLinkedList();

		int idx = 0;
		list.addLast(String.valueOf(idx++));
		list.addLast(String.valueOf(idx++));
		list.addLast(String.valueOf(idx++));
		list.addLast(String.valueOf(idx++));
		list.addLast(String.valueOf(idx++));
		list.addLast(String.valueOf(idx++));

		for (Iterator iter = list.iterator(); iter.hasNext();) {
			log.debug(iter.next().toString());

		}

		log.debug(list.toString());

		list.clear();

		// After clear these five calls give -0, -1, -2, -3, -4: -2 and -3 go to the tail, -1 goes
		// ahead of -2, -4 after -3, and -0 ahead of -1.
		list.addLast("-2");
		list.addLast("-3");
		list.addFirst("-1");
		list.addLast("-4");
		list.addFirst("-0");

		for (Iterator iter = list.iterator(); iter.hasNext();) {
			log.debug(iter.next().toString());

		}

	}

	public boolean remove(Object obj) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	public ListIterator listIterator() {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	public boolean contains(Object obj) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	public boolean containsAll(Collection collection) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	public Object get(int index) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	public int indexOf(Object obj) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	public boolean isEmpty() {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	public int lastIndexOf(Object obj) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	public ListIterator listIterator(int index) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	public Object remove(int index) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	public boolean removeAll(Collection collection) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	public boolean retainAll(Collection collection) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	public Object set(int index, Object element) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	public List subList(int fromIndex, int toIndex) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	public Object[] toArray() {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	public Object[] toArray(Object[] array) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	public void add(int index, Object element) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	public boolean addAll(Collection collection) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

	public boolean addAll(int index, Collection collection) {
		throw new RuntimeException("NOT IMPLEMENTS");
	}

}
