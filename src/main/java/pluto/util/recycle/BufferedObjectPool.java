package pluto.util.recycle;

import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.log.LogChannel;
import pluto.schedule.ScheduledMonitor;
import pluto.util.FIFOBuffer;

/**
 * バッファドIO
 * 
 * 
 */
public abstract class BufferedObjectPool extends ScheduledMonitor implements BufferBin {

	private static final Logger log = LoggerFactory.getLogger(BufferedObjectPool.class);
	// ////////////////////////////////////////////////////
	// Debug Flag
	// //////////////////////////////////////////////////
	/**
	 * 
	 */
	protected static final boolean POOL_DEBUG = false;
	/**
	 * 
	 */
	protected static final boolean INOUT_DEBUG = false;

	// ////////////////////////////////////////////////////
	// Lock Flag
	// //////////////////////////////////////////////////
	/**
	 * sync flag
	 */
	protected volatile boolean FLUSH_LOCKING_FLAG = false;

	/**
	 * input lock out
	 */
	protected Object LOCK_OF_INPUT = new Object();

	/**
	 * output Lock Out
	 */
	protected Object LOCK_OF_OUTPUT = new Object();

	// ////////////////////////////////////////////////////
	// 内部一時保存領域
	// //////////////////////////////////////////////////
	/**
	 * log interface
	 */
	protected LogChannel LOG_CHANNEL_INSTANCE = null;
	/**
	 * 内部ヒープ
	 */
	protected FIFOBuffer STACK_OF_BUFFERED_OBJECT = null;

	/**
	 * WORKER_LIST
	 */
	protected LinkedList WORKER_LIST = null;

	/**
	 * キャパシティ
	 */
	protected int CAPACITY = 0;

	/**
	 * リサイズ
	 */
	protected int RESET_SIZE = 0;

	/**
	 * Worker 生成用 optional
	 */
	protected int LEVEL_OF_BUFFERABLE = 0;

	/**
	 * Index of Create Bufferable,
	 */
	protected int INDEX_OF_BUFFERABLE = 0;

	/**
	 * create時のindex
	 */
	protected int NAME_INDEX_OF_CREATE_BUFFERABLE = 0;

	/**
	 * 最終的タッチ時間
	 */
	protected long LAST_TOUCH_TIME = -1;

	/**
	 * 最終的フリャッシュ時間
	 */
	protected long LAST_FLUSH_TIME = -1;

	/**
	 * 次のフラッシュをするか
	 */
	protected boolean NEXT_FLUSH_FLAG = false;

	/**
	 *　更新されたか
	 */
	protected boolean BUFFER_IS_MODIFIED = false;

	/**
	 * デフォルトコンストラクタはサポートしない
	 */
	public BufferedObjectPool() {
		// Always throws; subclasses must call the (interval, name) constructor.
		throw new RuntimeException("NOT IMPLEMENT CONSTRUCTOR");
	}

	/**
	 * コンストラクタ
	 * 
	 * @param flush_check_interval
	 *            flush interval
	 * 
	 */
	protected BufferedObjectPool(long flush_check_interval, String name) {
		super(flush_check_interval, name);

		// Iniitalizatioin
		CAPACITY = 0;
		LEVEL_OF_BUFFERABLE = 0;

		// テンポラリ
		STACK_OF_BUFFERED_OBJECT = new FIFOBuffer(10);
		WORKER_LIST = new LinkedList();

	}

	/**
	 * フラッシュチェック
	 * 
	 * @throw Exception
	 */
	protected void check() throws Exception {
		// LAST_FLUSH_TIME starts at -1, so the first check flushes; after that at least every 300
		// * 1000 = 300000 ms.
		if (NEXT_FLUSH_FLAG || (System.currentTimeMillis()) > (LAST_FLUSH_TIME + 300 * 1000)) {

			flush();

			// If flush throws, the time and flag are left as they were and the next check tries
			// again.
			LAST_FLUSH_TIME = System.currentTimeMillis();
			NEXT_FLUSH_FLAG = false;
		}
	}

	/**
	 * フラッシュ実行 ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊　重要　＊＊＊＊＊＊＊＊＊＊＊＊＊ Owerwirtnetを必須
	 * 
	 * @throw Exception
	 */
	protected abstract void flush() throws Exception;

	/**
	 * 　即時フラッシュ登録
	 * 
	 * 
	 */
	public synchronized void registFlush() {
		log("CALL registFlush() method");
		// The flag is set before the interrupt so the check that follows sees it.
		NEXT_FLUSH_FLAG = true;
		interruptInnerThread();
	}

	// ////////////////////////////////////////////////////
	// for Bufferble
	// //////////////////////////////////////////////////
	/**
	 * オブジェクト生成用 ＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊　重要　＊＊＊＊＊＊＊＊＊＊＊＊＊ Owerwirtnetを必須
	 * 
	 * @param level
	 *            level 生成時に付与されるレベル
	 * @param index
	 *            index 配列上のインデックス
	 * @return 生成スレッド
	 * @exception Exception
	 *                if any.
	 */
	protected abstract Bufferable create(int level, int index) throws Exception;

	/**
	 * Method destroy.
	 * 
	 * @param src
	 *            Bufferable
	 */
	public void destroy(Bufferable src) {

		// The worker is dropped, then resizing to the same capacity creates a replacement; resize
		// errors are only logged.
		log(src.getName() + " is remove");
		synchronized (WORKER_LIST) {
			WORKER_LIST.remove(src);
		}

		// 再動作
		try {
			resetWorkerSize(CAPACITY);
		} catch (Exception e) {
			log("destroy reSize Error:" + e.toString());
		}
	}

	/**
	 * 現在の容量取得
	 * 
	 * @return サイズ
	 */
	public int getWorkerSize() {
		// Returns the target capacity, which can differ from the workers actually in WORKER_LIST.
		return CAPACITY;
	}

	/**
	 * バッファのサイズを返す
	 * 
	 * @return サイズ
	 */
	public int getBufferSize() {
		return STACK_OF_BUFFERED_OBJECT.size();
	}

	/**
	 * バッファのサイズを変更する
	 * 
	 * @param size
	 *            新しいサイズ
	 */
	public synchronized void resetBufferSize(int size) {
		STACK_OF_BUFFERED_OBJECT.reSize(size);
	}

	/**
	 * 容量設定
	 * 
	 * @param size
	 *            設定したいサイズ
	 * @exception Exception
	 *                if any.
	 */
	protected synchronized void setWorkerSize(int size) throws Exception {
		log("CALL setWorkerSize()");

		// 容量設定
		CAPACITY = size;

		Bufferable target = null;
		// Only grows the list; level and index increase on every create and are never reused.
		while (CAPACITY > WORKER_LIST.size()) {
			// IndexUpの場合
			target = create(LEVEL_OF_BUFFERABLE++, INDEX_OF_BUFFERABLE++);
			// Added before execute() so the worker is already listed when it starts. The list is
			// changed under its own lock, as destroy() does.
			synchronized (WORKER_LIST) {
				WORKER_LIST.addLast(target);
			}
			target.execute();
		}

	}

	/**
	 * 容量設定
	 * 
	 * @param size
	 *            設定したいサイズ
	 * @exception Exception
	 *                if any.
	 */
	protected synchronized void setWorkerSize(int size, int rsize) throws Exception {

		// 容量設定
		RESET_SIZE = rsize;

		// RESET_SIZE is only stored here.
		setWorkerSize(size);
	}

	/**
	 * リサイじん
	 * 
	 * @param size
	 *            サイズ
	 */
	public synchronized void resetWorkerSize(int size) throws Exception {
		log("CALL resetWorkerSize()");

		// 容量設定
		CAPACITY = size;
		// An unchanged size returns without flushing.
		if (CAPACITY == WORKER_LIST.size()) {
			return;
		}
		flush();

		if (CAPACITY < WORKER_LIST.size()) {
			// インデクスダウンの場合
			Bufferable target = null;
			while (CAPACITY < WORKER_LIST.size()) {
				// Shrinking removes the newest workers first and ends each.
				synchronized (WORKER_LIST) {
					target = (Bufferable) WORKER_LIST.removeLast();
				}
				target.setEnd();
			}
			this.notifyAll();
			return;
		} else if (CAPACITY > WORKER_LIST.size()) {
			Bufferable target = null;
			while (CAPACITY > WORKER_LIST.size()) {
				// IndexUpの場合
				target = create(LEVEL_OF_BUFFERABLE++, INDEX_OF_BUFFERABLE++);
				synchronized (WORKER_LIST) {
					WORKER_LIST.addLast(target);
				}
				target.execute();
			}

			return;
		}
	}

	// ////////////////////////////////////////////////////
	// for In/Out
	// //////////////////////////////////////////////////
	/**
	 * 取得
	 * 
	 * @return オブジェクト
	 */
	public Object popup() {
		Object returnValue = null;
		int wait_count = 0;
		// Pop Buffered Object
		while (true) {
			// Every attempt notifies the input lock so a push waiting for room can retry.
			returnValue = STACK_OF_BUFFERED_OBJECT.pop();

			synchronized (LOCK_OF_INPUT) {
				LOCK_OF_INPUT.notify();
			}

			if (returnValue != null) {
				// update touch time
				LAST_TOUCH_TIME = System.currentTimeMillis();
				return returnValue;

			} else {
				synchronized (LOCK_OF_OUTPUT) {
					// The first 10 empty polls wait up to 5 s each, about 50 s; after that it
					// waits until a push notifies, and interrupts are ignored.
					if (wait_count < 10) {
						wait_count++;
						try {
							LOCK_OF_OUTPUT.wait(5000);
						} catch (Exception e) {
						}
					} else {
						try {
							LOCK_OF_OUTPUT.wait();
						} catch (Exception e) {
						}
					}
				}
			}
		}

	}

	/**
	 * 取得　Not Wait
	 * 
	 * @return オブジェクト
	 */
	public Object popupNoWait() {

		Object returnValue = null;

		// Pop Buffeder Object
		if ((returnValue = STACK_OF_BUFFERED_OBJECT.pop()) != null) {
			// update touch time
			LAST_TOUCH_TIME = System.currentTimeMillis();
		}

		synchronized (LOCK_OF_INPUT) {
			// call input thread
			LOCK_OF_INPUT.notify();
		}

		return returnValue;
	}

	/**
	 * add data.
	 * 
	 * @param src
	 *            Object
	 */
	public void push(Object src) {
		// Null is ignored and never blocks.
		if (src == null)
			return;

		int wait_count = 0;
		while (true) {

			// update touch time
			LAST_TOUCH_TIME = System.currentTimeMillis();

			boolean success_flag = STACK_OF_BUFFERED_OBJECT.push(src);

			// awake thread aot sleep
			synchronized (LOCK_OF_OUTPUT) {
				try {
					// Wakes one popup() waiting for data, whether or not the push succeeded.
					LOCK_OF_OUTPUT.notify();
				} catch (Exception e) {
				}
			}
			if (success_flag) {
				BUFFER_IS_MODIFIED = true;
				return;
			} else {
				synchronized (LOCK_OF_INPUT) {
					// A full buffer gets the same backoff: 10 waits of up to 5 s, then an
					// unbounded wait until a pop notifies.
					if (wait_count < 10) {
						wait_count++;
						try {
							LOCK_OF_INPUT.wait(5000);
						} catch (Exception e) {
						}
					} else {
						try {
							LOCK_OF_INPUT.wait();
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}

	// ////////////////////////////////////////////////////
	// for Log
	// /////////////////////////////////////////////////
	/**
	 * LOG
	 * 
	 * @param logStr
	 *            標準ＥＲＲ処理
	 */
	public void log(String logStr) {

		if (log.isDebugEnabled()) {
			log.debug(logStr);
		}

	}
}
