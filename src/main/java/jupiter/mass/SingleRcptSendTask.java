/*
 * Sends one post by reading its spool files line by line. Non-empty lines are joined into batches
 * of up to RCPT_PER_PUSH, and each batch is pushed into a per-post CommunicationActorPool. The
 * task then polls until the pool reports that every pushed batch has been processed.
 * setTaskProperty must run before execute, because it supplies POST_ID and CHANNEL_TYPE.
 * release_Resource asks the pool for zero workers once sending ends or fails.
 */
package jupiter.mass;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Properties;

import jupiter.mass.actor.AbstractSingleRcptCommunicationActor;
import jupiter.mass.actor.CommunicationActorPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.compress.ZipFileManager;
import pluto.config.eMsSystem;
import pluto.lang.eMsLocale;
import pluto.schedule.Task;
import venus.spool.common.basic.SpoolInfo;
import venus.spool.common.basic.SpoolInfoManager;

/**
 * 한 post 를 발송한다. 작업 속성: POST_ID, CHANNEL_TYPE (SMS, LMS, MMS, KA, PUSH), WORKER_SIZE (없으면 설정
 * actor.worker.size). post 의 SpoolInfo 의 스풀 파일들을 읽어 RCPT_PER_PUSH 줄씩 Actor 풀에 넣고, 모두 처리되면
 * Actor 들을 끝낸다. 작업 ID 는 POST_ID 이므로 같은 post 의 컨텐츠, 스풀 작업이 끝난 뒤에 수행된다.
 */
public class SingleRcptSendTask extends Task {
	private static final Logger log = LoggerFactory.getLogger(SingleRcptSendTask.class);

	/** 풀에 한 번 넣는 항목이 담는 스풀 줄 수 */
	public static final int RCPT_PER_PUSH = 100;

	protected String POST_ID = null;
	protected String CHANNEL_TYPE = null;
	protected CommunicationActorPool ACTOR_POOL = null;

	@Override
	public void setTaskProperty(Properties prop) {
		super.setTaskProperty(prop);
		POST_ID = prop.getProperty("POST_ID");
		CHANNEL_TYPE = prop.getProperty("CHANNEL_TYPE");
		// Using POST_ID as the task ID ties this task to the content and spool tasks of the same
		// post, which share that ID.
		setTaskID(POST_ID);
		setName(POST_ID + "_SingleRcptSendTask");
	}

	@Override
	public void execute_initiateError(Throwable thw) {
		log.error(getName(), thw);
	}

	@Override
	public void execute() throws Exception {
		SpoolInfo spoolInfo = SpoolInfoManager.getSpoolInfo(POST_ID);
		// Throwing here happens before ACTOR_POOL is created, so release_Resource sees null and
		// does nothing.
		if (spoolInfo == null) throw new Exception("no spool info of post " + POST_ID);

		ACTOR_POOL = new CommunicationActorPool(POST_ID, CHANNEL_TYPE, spoolInfo);
		// The task's WORKER_SIZE wins, then the system setting actor.worker.size, then 2. A
		// non-numeric value throws NumberFormatException.
		ACTOR_POOL.resetWorkerSize(Integer.parseInt(TASK_PROPERTY.getProperty("WORKER_SIZE", eMsSystem.getProperty("actor.worker.size", "2"))));

		StringBuffer rcpts = new StringBuffer(4096);
		int count = 0;
		int total = 0;
		for (Iterator it = spoolInfo.getSpoolFilesInfo().iterator(); it.hasNext();) {
			String file = it.next().toString();
			if (ZipFileManager.isCompressed(file)) {
				String dir = new File(file).getParent();
				// A compressed spool file is unzipped into its own directory, and reading
				// continues from the extracted file name.
				file = dir + File.separator + ZipFileManager.unZip(file, dir, true);
			}
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), eMsLocale.CHAR_SET))) {
				String line = null;
				while ((line = in.readLine()) != null) {
					// Empty lines are skipped, so they neither count as recipients nor produce
					// empty entries in a batch.
					if (line.length() == 0) continue;
					if (count > 0) rcpts.append(AbstractSingleRcptCommunicationActor.RCPT_DELIMIT);
					rcpts.append(line);
					total++;
					// count is not reset per file, so a batch can span files. For example, 250
					// lines give pushes of 100 and 100 here, and 50 after the loop.
					if (++count == RCPT_PER_PUSH) {
						ACTOR_POOL.push(rcpts.toString());
						rcpts.setLength(0);
						count = 0;
					}
				}
			}
		}
		// This pushes the last partial batch; with zero lines nothing is pushed, and the wait
		// below ends at once.
		if (count > 0) ACTOR_POOL.push(rcpts.toString());

		// Polls every 100 ms. The pool is done only when its buffer is empty and no actor is still
		// working on a popped item.
		while (!ACTOR_POOL.isAllSent()) {
			Thread.sleep(100L);
		}
		log.info(getName() + " done: " + total + " recipients");
	}

	@Override
	public void release_Resource() {
		if (ACTOR_POOL == null) return;
		try {
			// A failure while shrinking the pool is only logged, so releasing never throws.
			ACTOR_POOL.resetWorkerSize(0);
		} catch (Exception e) {
			log.error(getName(), e);
		}
	}
}
