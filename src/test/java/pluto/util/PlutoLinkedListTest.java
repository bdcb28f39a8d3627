/*
 * Checks PlutoLinkedList inserts at both ends, that null adds are ignored, removal through the
 * iterator, and behaviour when empty and on unsupported calls. The list is built as [-0,-1,-2,-3]
 * and then taken apart step by step.
 */
package pluto.util;

import static org.junit.Assert.*;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.junit.Test;

public class PlutoLinkedListTest {
	@Test
	public void addsBothEndsSkipsNullAndRemovesThroughItsIterator() {
		PlutoLinkedList list = new PlutoLinkedList();
		assertEquals("[]", list.toString());
		list.addLast("-2");
		list.add("-3");
		list.addFirst("-1");
		// add reports success for null but stores nothing, so the size after the next add is 4,
		// not 5.
		assertTrue(list.add(null));
		list.addFirst("-0");
		assertEquals(4, list.size());
		assertEquals("[-0,-1,-2,-3]", list.toString());

		Iterator it = list.iterator();
		it.next();
		assertEquals("-1", it.next());
		// Removes -1, the element last returned, and the next call still continues with -2.
		it.remove();
		assertEquals("-2", it.next());
		assertEquals("[-0,-2,-3]", list.toString());

		assertEquals("-0", list.removeFirst());
		assertEquals("-3", list.removeLast());
		assertEquals("-2", list.removeFirst());
		// By now the list is empty, so removeFirst throws NoSuchElementException.
		try { list.removeFirst(); fail(); } catch (NoSuchElementException e) { }
		// Index access is not supported and throws a RuntimeException with this message.
		try { list.get(0); fail(); } catch (RuntimeException e) { assertEquals("NOT IMPLEMENTS", e.getMessage()); }
	}
}
