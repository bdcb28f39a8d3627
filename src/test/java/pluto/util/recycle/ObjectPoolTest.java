/*
 * Checks ObjectPool's reuse, capacity and failure handling, and BufferedObjectPool's worker
 * feeding, resizing and flushing. Stub pools build Item or Worker objects whose setEnd flag shows
 * when the pool has ended an object. The tests read pool internals such as
 * STACK_OF_BUFFERED_OBJECT and WORKER_LIST directly.
 */
package pluto.util.recycle;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ObjectPoolTest {
	static class Item implements Recycleable {
		final String name;
		/**
		 * Set by setEnd, showing the pool discarded this item.
		 */
		boolean ended;
		Item(String name) { this.name = name; }
		public String getName() { return name; }
		public void setEnd() { ended = true; }
	}

	static class Pool extends ObjectPool {
		/**
		 * When set, create throws it: an Exception as is, an Error by cast.
		 */
		Throwable fail;
		Pool(int cap) { super(cap); }
		protected Recycleable create(int level, int index) throws Exception {
			if (fail instanceof Exception) throw (Exception) fail;
			if (fail != null) throw (Error) fail;
			// The index argument names each item, so the names reveal how many creations
			// succeeded.
			return new Item("item" + index);
		}
	}

	@Test
	public void objectPoolReusesCreatesUpToCapacityAndEndsWhatHasNoRoom() throws Exception {
		Pool pool = new Pool(2);
		Item a = (Item) pool.getRecycleable(), b = (Item) pool.getRecycleable();
		// The second creation gets index 1.
		assertEquals("item1", b.getName());
		pool.recycle(a);
		// The duplicate recycle must not stack a twice; the stack is empty after a is taken again.
		pool.recycle(a);
		assertSame(a, pool.getRecycleable());
		assertNull(pool.STACK_OF_BUFFERED_OBJECT.pop());

		// At capacity 1 only one object fits back: a fills the slot and b is ended.
		pool.reSize(1);
		pool.recycle(a);
		pool.recycle(b);
		assertTrue(b.ended);
		assertFalse(a.ended);

		pool.reSize(3);
		pool.fail = new Exception("no");
		// The first get returns the stacked a without create, and the second reaches create and
		// throws the Exception unchanged.
		try { pool.getRecycleable(); pool.getRecycleable(); fail(); } catch (Exception e) { assertEquals("no", e.getMessage()); }
		pool.fail = new Error("boom");
		// An Error from create surfaces as an Exception whose message is the Error's toString.
		try { pool.getRecycleable(); fail(); } catch (Exception e) { assertEquals("java.lang.Error: boom", e.getMessage()); }
		pool.fail = null;
		pool.destroy(a);
		// The failed creates used no index, so numbering resumes at item2.
		assertEquals("item2", pool.getRecycleable().getName());
		assertEquals("item3", pool.getRecycleable().getName());
	}

	@Test
	public void concurrentGetsCreateNoMoreThanCapacity() throws Exception {
		// Counts the threads that reach create; the 500 ms wait lets a second entrant be seen.
		CountDownLatch entered = new CountDownLatch(2);
		Pool pool = new Pool(1) {
			protected Recycleable create(int level, int index) throws Exception {
				entered.countDown();
				entered.await(500, TimeUnit.MILLISECONDS); // a second create gets in only without the lock
				return super.create(level, index);
			}
		};
		List<Object> got = new CopyOnWriteArrayList<Object>();
		Thread[] gets = new Thread[2];
		for (int i = 0; i < 2; i++) {
			gets[i] = new Thread(() -> { try { got.add(pool.getRecycleable()); } catch (Exception e) { } });
			gets[i].start();
		}
		Thread.sleep(1500);
		// Only one create ran, so the second getter is blocked waiting for an object rather than
		// creating past capacity 1.
		assertEquals(1, entered.getCount());
		// Recycling a spare wakes the waiting getter, so both threads finish with an object.
		pool.recycle(new Item("spare"));
		for (Thread t : gets) t.join();
		assertEquals(2, got.size());
	}

	/**
	 * Pool-created worker: execute starts a thread that polls the bin without blocking until
	 * setEnd. A null poll is treated as empty and triggers a 5 ms sleep.
	 */
	static class Worker implements Bufferable, Runnable {
		final BufferBin bin; final List<Object> got; final String name; volatile boolean end;
		Worker(BufferBin bin, List<Object> got, String name) { this.bin = bin; this.got = got; this.name = name; }
		public String getName() { return name; }
		public void execute() { new Thread(this).start(); }
		public void setEnd() { end = true; }
		public void run() {
			while (!end) {
				Object o = bin.popupNoWait();
				if (o != null) got.add(o); else try { Thread.sleep(5); } catch (InterruptedException e) { }
			}
		}
	}

	static class Buffered extends BufferedObjectPool {
		final List<Object> got = new CopyOnWriteArrayList<Object>();
		volatile int flushes;
		Buffered() { super(100000L, "buffered"); }
		/**
		 * Counts flush calls so the test can tell when the pool flushed.
		 */
		protected void flush() { flushes++; }
		protected Bufferable create(int level, int index) { return new Worker(this, got, "w" + index); }
	}

	@Test
	public void bufferedPoolFeedsItsWorkersResizesAndFlushes() throws Exception {
		Buffered pool = new Buffered();
		pool.setWorkerSize(2);
		for (int i = 0; i < 50; i++) pool.push(i); // more than the buffer holds: push waits for the workers
		// Nothing is added for null, since a null poll counts as empty.
		pool.push(null);
		for (int i = 0; i < 100 && pool.got.size() < 50; i++) Thread.sleep(20);
		assertEquals(50, pool.got.size());
		// Every pushed value has been taken, so nothing remains buffered.
		assertEquals(0, pool.getBufferSize());

		Worker w1 = (Worker) pool.WORKER_LIST.getLast();
		// Shrinking to one worker ends the last one and triggers one flush.
		pool.resetWorkerSize(1);
		assertTrue(w1.end);
		assertEquals(1, pool.flushes);
		Worker w0 = (Worker) pool.WORKER_LIST.getFirst();
		// Destroying a worker makes the pool create a replacement, the third creation, named w2.
		pool.destroy(w0);
		assertEquals("w2", ((Worker) pool.WORKER_LIST.getFirst()).getName());

		pool.start();
		pool.registFlush();
		// After start and registFlush, the count reaches 3 within about 2 s.
		for (int i = 0; i < 100 && pool.flushes < 3; i++) Thread.sleep(20);
		assertEquals(3, pool.flushes);
		// Ends both worker threads so they stop polling after the test.
		pool.close();
		w0.setEnd();
		((Worker) pool.WORKER_LIST.getFirst()).setEnd();
	}
}
