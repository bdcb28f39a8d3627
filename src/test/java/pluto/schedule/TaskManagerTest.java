/*
 * Exercises TaskManager through a task that logs lifecycle events into the shared EVENTS list, and
 * the tests then check the order of those events. TaskManager is initialised once for the class
 * with 10 workers and a 100 ms check interval. One test switches to a single worker and restores
 * 10 in finally. Task ids are distinct across tests because EVENTS is never cleared and the
 * manager is shared.
 */
package pluto.schedule;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

public class TaskManagerTest {
	/**
	 * Worker threads append to this list while the test thread reads it, hence a copy-on-write
	 * list.
	 */
	static final List<String> EVENTS = new CopyOnWriteArrayList<String>();

	/** Records its start and end; waits on depend while that task is registered. */
	static class RecordTask extends Task {
		/**
		 * Id of the task this one must wait for, or null for none.
		 */
		final String depend;
		/**
		 * Milliseconds execute sleeps, to keep the task registered for a while.
		 */
		final long work;

		/**
		 * The type goes to Task unchanged. In these tests type 1 runs once and type 2 repeats, and
		 * the second argument is always 0.
		 */
		RecordTask(String id, String depend, short type, long work) {
			super(type, 0L);
			setTaskID(id);
			this.depend = depend;
			this.work = work;
		}

		public boolean depends(String taskId) {
			return taskId != null && taskId.equals(depend);
		}

		public void execute_initiateError(Throwable thw) {
			EVENTS.add(getTaskID() + ":initError");
		}

		public void execute() throws Exception {
			EVENTS.add(getTaskID() + ":start");
			Thread.sleep(work);
			EVENTS.add(getTaskID() + ":end");
		}

		public void release_Resource() {
			EVENTS.add(getTaskID() + ":release");
		}
	}

	@BeforeClass
	public static void init() throws Exception {
		// Ten workers are enough for every test except the one that sets a single worker.
		init("10");
	}

	static void init(String workerSize) throws Exception {
		Properties prop = new Properties();
		prop.setProperty(TaskManager.KEY_CHECK_INTERVAL, "100");
		prop.setProperty(TaskManager.KEY_WORKER_SIZE, workerSize);
		TaskManager.init(prop);
	}

	static void waitFor(String event) throws Exception {
		// Polls up to 100 times at 50 ms, about 5 s, before failing with the current event list.
		for (int i = 0; i < 100 && !EVENTS.contains(event); i++) Thread.sleep(50);
		assertTrue(event + " in " + EVENTS, EVENTS.contains(event));
	}

	@Test
	public void dependentTaskWaitsUntilTheOtherEndsAndIsRemoved() throws Exception {
		TaskManager.executeTask(new RecordTask("dep-A", null, (short) 1, 300));
		TaskManager.executeTask(new RecordTask("dep-B", "dep-A", (short) 1, 0));
		waitFor("dep-B:release");
		// B must not start until A has released, not merely started.
		assertTrue(EVENTS.indexOf("dep-A:release") < EVENTS.indexOf("dep-B:start"));
		// B may still be deregistering after its release, so this waits up to about 2.5 s.
		for (int i = 0; i < 50 && TaskManager.isRegistTask("dep-B"); i++) Thread.sleep(50);
		assertFalse(TaskManager.isRegistTask("dep-A"));
		assertFalse(TaskManager.isRegistTask("dep-B"));
	}

	@Test
	public void workerSizeLimitsTheTasksRunningAtOnce() throws Exception {
		// Calling init again reconfigures the shared manager to one worker, and finally restores
		// ten for the other tests.
		init("1");
		try {
			TaskManager.executeTask(new RecordTask("one-A", null, (short) 1, 300));
			TaskManager.executeTask(new RecordTask("one-B", null, (short) 1, 0));
			waitFor("one-A:end");
			waitFor("one-B:end");
			// With one worker, B can only start after A's 300 ms execute ends.
			assertTrue(EVENTS.toString(), EVENTS.indexOf("one-A:end") < EVENTS.indexOf("one-B:start"));
		} finally {
			init();
		}
	}

	@Test
	public void periodicTaskRunsAgainAndStaysRegistered() throws Exception {
		TaskManager.executeTask(new RecordTask("periodic", null, (short) 2, 0));
		// With a 100 ms check interval, 600 ms should give at least three runs of the type 2 task.
		Thread.sleep(600);
		long runs = EVENTS.stream().filter("periodic:start"::equals).count();
		assertTrue("runs " + runs, runs >= 3);
		assertTrue(TaskManager.isRegistTask("periodic"));
	}

	@Test
	public void sameIdIsRefusedAndInitErrorSkipsExecute() throws Exception {
		// The overridden execute_initiate throws, so the manager calls execute_initiateError and
		// then release_Resource, never execute.
		TaskManager.executeTask(new RecordTask("twice", null, (short) 1, 300) {
			public void execute_initiate() throws Exception {
				throw new Exception("no connection");
			}
		});
		try {
			// The first "twice" is still registered here, so reusing its id throws.
			TaskManager.executeTask(new RecordTask("twice", null, (short) 1, 0));
			fail();
		} catch (AlreadyRegistTaskException expected) {
		}
		waitFor("twice:release");
		assertTrue(EVENTS.contains("twice:initError"));
		assertFalse(EVENTS.contains("twice:start"));
	}
}
