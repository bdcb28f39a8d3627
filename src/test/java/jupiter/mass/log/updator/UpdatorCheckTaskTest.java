/*
 * Checks that UpdatorCheckTask splits the range of SMS_AGENT_RESULT IDs for a post into per-thread
 * chunks and that the chunks together update every row once. TaskManager and UpdatorCheckTask are
 * configured first, then seven result rows are inserted and one check cycle runs through
 * execute_initiate, execute and release_Resource. The updators named by update.class.name run on
 * TaskManager workers, so the test polls the schedule row before asserting. Recording writes each
 * chunk it receives into the shared CHUNKS list.
 */
package jupiter.mass.log.updator;

import static jupiter.mass.log.updator.ResultUpdatorTest.clean;
import static jupiter.mass.log.updator.ResultUpdatorTest.sql;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

import pluto.schedule.TaskManager;

public class UpdatorCheckTaskTest {
	/**
	 * Static so the assertion can read what every Recording instance saw; a copy-on-write list
	 * because the updators may run on different worker threads at once.
	 */
	static final List<String> CHUNKS = new CopyOnWriteArrayList<String>();

	/** SmsUpdator that records the chunk UpdatorCheckTask gives it. */
	public static class Recording extends SmsUpdator {
		public void setTaskProperty(Properties prop) {
			// Each entry has the form "THREAD_ID:MIN_ID-MAX_ID"; the super call comes after
			// recording, so the real update still runs.
			CHUNKS.add(prop.getProperty("THREAD_ID") + ":" + prop.getProperty("MIN_ID") + "-" + prop.getProperty("MAX_ID"));
			super.setTaskProperty(prop);
		}
	}

	@After
	public void tearDown() throws Exception {
		// clean() runs before and after the test, so rows left by other tests in the shared
		// database do not change the counts asserted below.
		clean();
	}

	/** 7 IDs, 2 per thread but at most 3 threads: 3 chunks of 3 (MIN_ID < ID <= MAX_ID) that process every row once. */
	@Test
	public void idRangeSplitsIntoChunksThatProcessEveryRowOnce() throws Exception {
		clean();
		Properties tm = new Properties();
		tm.setProperty("check.interval", "100");
		tm.setProperty("worker.size", "5");
		TaskManager.init(tm);
		Properties init = new Properties();
		init.setProperty("channel.type", "SMS");
		init.setProperty("update.class.name", Recording.class.getName());
		init.setProperty("one.thread.cnt", "2");
		init.setProperty("max.thread.size", "3");
		UpdatorCheckTask.init(init);

		sql("INSERT INTO TMS_CAMP_SCHEDULE (POST_ID, MSG_TYPE) VALUES ('T8R1', 'SMS')");
		for (int i = 1; i <= 7; i++) {
			ResultUpdatorTest.lists("T8R1", "r" + i);
			sql("INSERT INTO SMS_AGENT_RESULT (POST_ID, MEMBER_ID, SEND_TYPE, LIST_TABLE, RESULT_CODE) VALUES ('T8R1', 'r" + i + "', 'CAMP', 'TMS_SEND_LIST', '0000')");
		}
		// Chunk bounds are computed from this top ID, which assumes the seven rows just inserted
		// hold the IDs max-6 to max.
		long max = Long.parseLong(sql("SELECT MAX(ID) FROM SMS_AGENT_RESULT"));
		UpdatorCheckTask check = new UpdatorCheckTask();
		check.execute_initiate();
		check.execute();
		check.release_Resource();
		// The update finishes on worker threads, so this polls for up to 5 s (50 × 100 ms) until
		// PUSHED_CNT reaches 7.
		for (int i = 0; i < 50 && !sql("SELECT PUSHED_CNT FROM TMS_CAMP_SCHEDULE WHERE POST_ID = 'T8R1'").equals("7"); i++)
			Thread.sleep(100);

		// Seven IDs at two per thread would need four threads, which is capped at three, so chunks
		// are 3 wide, counted down from max. With max = 10: thread 0 gets 7-10, thread 1 gets 4-7
		// and thread 2 gets 3-4 (only ID 4). The list is sorted because the threads record in any
		// order.
		assertEquals("[0:" + (max - 3) + "-" + max + ", 1:" + (max - 6) + "-" + (max - 3) + ", 2:" + (max - 7) + "-" + (max - 6) + "]",
				CHUNKS.stream().sorted().toList().toString());
		assertEquals("7 0", sql("SELECT PUSHED_CNT, FAIL_CNT FROM TMS_CAMP_SCHEDULE WHERE POST_ID = 'T8R1'"));
		assertEquals("7", sql("SELECT COUNT(*) FROM TMS_SEND_LIST WHERE POST_ID = 'T8R1' AND SEND_STATE = 'SUCCESS'"));
	}
}
