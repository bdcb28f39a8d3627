/*
 * Runs check in its own named thread roughly every checkInterval milliseconds. start creates the
 * thread once. interruptInnerThread sets a flag and notifies, so the next check runs without
 * waiting. close marks the monitor closed and wakes the thread, which then exits without another
 * check.
 */
package pluto.schedule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.Name;

/**
 * interval 마다 check() 를 부르는 이름 붙은 스레드를 가진 감시자.
 * interruptInnerThread() 는 기다리지 않고 곧바로 check() 하게 하고, close() 는 스레드를 멈춘다.
 */
public abstract class ScheduledMonitor extends Name implements Runnable {
	private static final Logger logger = LoggerFactory.getLogger(ScheduledMonitor.class);

	private final long checkInterval;
	private final Object lock = new Object();
	private Thread innerThread = null;
	private volatile boolean closed = false;
	/**
	 * Guarded by lock. It records a wake request made while the thread was busy in check, so that
	 * request is not lost.
	 */
	private boolean wakeUp = false;

	public ScheduledMonitor() {
		this(1000L, null);
	}

	public ScheduledMonitor(long checkInterval, String name) {
		this.checkInterval = checkInterval;
		if (name != null) setName(name);
	}

	protected abstract void check() throws Exception;

	public synchronized void start() {
		// A second start does nothing; the thread is never restarted after it ends.
		if (innerThread != null) return;
		innerThread = new Thread(this, getName());
		innerThread.start();
	}

	public void run() {
		while (!closed) {
			synchronized (lock) {
				// The wait is skipped when a wake request is already pending.
				if (!wakeUp) {
					try {
						// Returns on timeout or on notify; either way one check follows unless the
						// monitor was closed.
						lock.wait(checkInterval);
					} catch (InterruptedException e) {
						// A thread interrupt ends the monitor thread for good.
						return;
					}
				}
				wakeUp = false;
			}
			// Re-checked after waking, so close does not cause one last check.
			if (closed) return;
			try {
				check();
			} catch (Throwable thw) {
				// Any failure in check, including Errors, is logged and the loop continues.
				logger.error(getName(), thw);
			}
		}
	}

	public void interruptInnerThread() {
		synchronized (lock) {
			wakeUp = true;
			lock.notifyAll();
		}
	}

	public void close() {
		closed = true;
		interruptInnerThread();
	}
}
