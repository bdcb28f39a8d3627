package pluto.schedule;

import java.util.Properties;

import pluto.lang.Name;

/**
 * TaskManager 가 수행하는 작업.
 * type 1 (ONCE) 은 한 번 수행되고 끝난다. type 2 (REPEAT) 는 끝나지 않고, 직전 시작으로부터
 * interval 이 지난 뒤 TaskManager 의 검사 때마다 다시 수행된다.
 * TaskWorker 가 execute_initiate, execute, release_Resource 순으로 호출한다.
 */
public abstract class Task extends Name {
	public static final short TYPE_ONCE = 1;
	public static final short TYPE_REPEAT = 2;

	protected Properties TASK_PROPERTY = null;

	private final short type;
	private final long interval;
	private String taskID = null;
	private volatile boolean started = false;
	private volatile boolean end = false;
	private volatile long lastStartTime = 0L;

	public Task() {
		this(TYPE_ONCE, 0L);
	}

	public Task(short type) {
		this(type, 0L);
	}

	public Task(short type, long interval) {
		this.type = type;
		this.interval = interval;
	}

	public String getTaskID() {
		return taskID;
	}

	public void setTaskID(String taskID) {
		this.taskID = taskID;
	}

	public void setTaskProperty(Properties prop) {
		this.TASK_PROPERTY = prop;
	}

	/** true 이면 taskId 의 작업이 등록되어 있는 동안 이 작업은 시작하지 않는다. */
	public boolean depends(String taskId) {
		return false;
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isEnd() {
		return end;
	}

	/** 반복 작업이 직전 시작으로부터 interval 이 지났는지. */
	public boolean isValidTime() {
		return type == TYPE_REPEAT && System.currentTimeMillis() - lastStartTime >= interval;
	}

	void markStart() {
		started = true;
		lastStartTime = System.currentTimeMillis();
	}

	void markFinish() {
		if (type != TYPE_REPEAT) end = true;
	}

	public void destroy() {
		end = true;
	}

	public void execute_initiate() throws Exception {
	}

	public abstract void execute_initiateError(Throwable thw);

	public abstract void execute() throws Exception;

	public abstract void release_Resource();

	public String toString() {
		return getTaskID() + ":" + getName();
	}
}
