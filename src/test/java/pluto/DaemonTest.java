/*
 * Starts the Daemon with a settings file plus an extra task-list file and records the lifecycle
 * events of SlowTask. Two task entries use the same task ID. The test checks that each task
 * class's static init gets the right properties and that the second task starts only after the
 * first has finished.
 */
package pluto;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import pluto.config.eMsSystem;
import pluto.schedule.Task;

public class DaemonTest {
	/**
	 * Static so that the Daemon's instances and the test read the same list; copy-on-write because
	 * task threads add to it concurrently.
	 */
	static final List<String> EVENTS = new CopyOnWriteArrayList<String>();

	public static class SlowTask extends Task {
		/**
		 * The Daemon calls this static hook with a Properties object. The "who" value tells which
		 * source supplied it.
		 */
		public static void init(Object prop) {
			EVENTS.add("init:" + ((Properties) prop).getProperty("who"));
		}

		public void setTaskProperty(Properties prop) {
			super.setTaskProperty(prop);
			// The task ID comes from the property file. Both entries below use POST1, which makes
			// the second one wait.
			setTaskID(prop.getProperty("ID"));
		}

		public void execute_initiateError(Throwable thw) {
		}

		public void execute() throws Exception {
			EVENTS.add("start:" + TASK_PROPERTY.getProperty("NAME"));
			// The 400 ms run means the two tasks would overlap if the same-ID rule were not
			// enforced.
			Thread.sleep(400);
			EVENTS.add("end:" + TASK_PROPERTY.getProperty("NAME"));
		}

		public void release_Resource() {
		}
	}

	/**
	 * Stores the properties in a temp file that is deleted when the JVM exits, and returns its
	 * path for use as a Daemon argument or property value.
	 */
	static String write(String name, Properties prop) throws Exception {
		File file = File.createTempFile(name, ".properties");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			prop.store(out, null);
		}
		return file.getPath();
	}

	/**
	 * Takes alternating key/value arguments; an odd count would fail on kv[i + 1].
	 */
	static Properties props(String... kv) {
		Properties prop = new Properties();
		for (int i = 0; i < kv.length; i += 2) prop.setProperty(kv[i], kv[i + 1]);
		return prop;
	}

	@Test
	public void taskListsRunInOrderAndASameIdTaskWaits() throws Exception {
		Properties settings = new Properties();
		// Starts from the current system properties so the Daemon has its usual settings.
		settings.putAll(eMsSystem.getProperties());
		// The first task has no init file, so its init receives these settings ("who"=settings).
		settings.putAll(props("check.interval", "100", "who", "settings", "task.list", "first",
				"task.first.class", SlowTask.class.getName(),
				"task.first.property", write("first", props("ID", "POST1", "NAME", "content"))));
		// A second list file whose task names its own init file ("who"=initfile), so init gets
		// that file's properties instead.
		String second = write("second", props("task.list", "second",
				"task.second.class", SlowTask.class.getName(),
				"task.second.init", write("init", props("who", "initfile")),
				"task.second.property", write("second", props("ID", "POST1", "NAME", "spool"))));

		Daemon.main(new String[] { write("system", settings), second });
		// Polls for up to 3 s until the second task ends.
		for (int i = 0; i < 60 && !EVENTS.contains("end:spool"); i++) Thread.sleep(50);

		assertTrue(EVENTS.toString(), EVENTS.containsAll(List.of("init:settings", "init:initfile", "end:spool")));
		// The second POST1 task starts only after the first POST1 task has ended.
		assertTrue(EVENTS.toString(), EVENTS.indexOf("end:content") < EVENTS.indexOf("start:spool"));
	}
}
