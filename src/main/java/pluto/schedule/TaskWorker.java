package pluto.schedule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task 를 한 번 수행하는 스레드.
 * execute_initiate 가 실패하면 execute_initiateError 를 부르고 execute 는 건너뛴다.
 * release_Resource 는 언제나 부른다.
 */
public class TaskWorker extends Thread {
	private static final Logger log = LoggerFactory.getLogger(TaskWorker.class);

	private final Task task;

	public TaskWorker(ThreadGroup group, Task task) {
		super(group, "TaskWorker-" + task.getTaskID());
		this.task = task;
		task.markStart();
	}

	public void run() {
		try {
			try {
				task.execute_initiate();
			} catch (Throwable thw) {
				task.execute_initiateError(thw);
				return;
			}
			task.execute();
		} catch (Throwable thw) {
			log.error(task.getName(), thw);
		} finally {
			try {
				task.release_Resource();
			} catch (Throwable thw) {
				log.error(task.getName(), thw);
			}
			task.markFinish();
			TaskManager.workerEnded();
		}
	}
}
