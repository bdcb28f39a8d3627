/*
 * Checks FIFOBuffer ordering and capacity: a push is refused when full, reSize changes only the
 * limit for later pushes, and remove takes an element from the middle.
 */
package pluto.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class FIFOBufferTest {
	@Test
	public void firstInFirstOutWithinCapacity() {
		FIFOBuffer b = new FIFOBuffer(2);
		assertNull(b.pop());
		assertTrue(b.push("a"));
		assertTrue(b.push("b"));
		assertFalse(b.push("c"));
		assertTrue(b.contains("b"));
		// Shrinking below the current size keeps both elements; only later pushes are refused.
		b.reSize(1);
		assertEquals(2, b.size());
		assertEquals("a", b.pop());
		// After one pop the size is 1, which equals the new capacity of 1, so the push still
		// fails.
		assertFalse(b.push("c"));
		b.reSize(3);
		assertTrue(b.push("c"));
		assertTrue(b.push("d"));
		b.remove("c");
		assertFalse(b.contains("c"));
		assertEquals("b", b.pop());
		assertEquals("d", b.pop());
		assertEquals(0, b.size());
	}
}
