package pluto.util.recycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pluto.lang.Name;
import pluto.log.LogChannel;
import pluto.util.FIFOBuffer;
import pluto.util.StringConvertUtil;

public abstract class ObjectPool extends Name implements RecycleBin {

	private static final Logger log = LoggerFactory.getLogger(ObjectPool.class);

	// //////////////////////////////////////////////////
	// 一時保存領域
	// //////////////////////////////////////////////////
	/**
	 * 内部ヒープ
	 */
	protected FIFOBuffer STACK_OF_BUFFERED_OBJECT = null;

	/**
	 * キャパシティ
	 */
	protected int CAPACITY;

	/**
	 * create処理の設定レベル
	 */
	protected int CREATE_LEVEL = 0;

	/**
	 * create処理の設定のための配列インデックス
	 */
	protected int NAME_INDEX = 0;

	/**
	 * GET処理に対するClient
	 */
	protected Object LOCK_OF_GET = new Object();

	/**
	 * log interface
	 */
	protected LogChannel LOG_CHANNEL_INSTANCE = null;

	/**
	 * デフォルトコンストラクタ
	 */
	protected ObjectPool() {
		// Default capacity is 10.
		this(10);
	}

	/**
	 * コンストラクタ
	 * 
	 * @param cap
	 *            キャプテン
	 */
	protected ObjectPool(int cap) {
		// すべてを初期化
		CAPACITY = cap;

		// バッファ配列の生成
		STACK_OF_BUFFERED_OBJECT = new FIFOBuffer(cap);
	}

	/**
	 * 
	 * @param logger
	 */
	public void setLogger(LogChannel logger) {
		LOG_CHANNEL_INSTANCE = logger;
	}

	/**
	 * 生成処理オーバーライド
	 * 
	 * @param level
	 *            level 生成時に付与されるレベル
	 * @param index
	 *            index 配列上のインデックス
	 * @return 生成スレッド
	 * @throws Exception
	 *             if any.
	 */
	protected abstract Recycleable create(int level, int index) throws Exception;

	/**
	 * TCPを再利用するとき
	 * 
	 * @return TCP
	 * @throws Exception
	 *             if any.
	 */
	public Recycleable getRecycleable() throws Exception {

		Object returnValue = null;
		// Pop Buffeder Object

		while (true) {

			if (log.isDebugEnabled()) {
				log.debug("Check IN");
			}

			// リサイクルがある場合
			if ((returnValue = STACK_OF_BUFFERED_OBJECT.pop()) != null) {

				Recycleable r = (Recycleable) returnValue;

				if (log.isDebugEnabled()) {
					log.debug("Pool pop up : " + r.getName());
				}

				return r;
			}

			if (log.isDebugEnabled()) {
				log.debug("NO RECYCLE  level:" + CREATE_LEVEL + " size:" + this.STACK_OF_BUFFERED_OBJECT.size() + "  capa "
						+ CAPACITY);
			}

			// CREATE_LEVEL counts objects created and not destroyed, so new ones are made only
			// while it is under CAPACITY.
			// The check, create and count run under this pool's lock, so concurrent callers never
			// pass CAPACITY or lose a count.
			synchronized (this) {
				if (CREATE_LEVEL < CAPACITY) {

					if (log.isDebugEnabled()) {
						log.debug("TRY CREATE ACTOR");
					}
					try {
						Recycleable worker = create(CREATE_LEVEL, NAME_INDEX);
						log(worker.getName() + " is create and return =>" + "level:" + CREATE_LEVEL);
						// Counters advance only after create succeeds, so a failed create uses no
						// slot.
						CREATE_LEVEL++;
						NAME_INDEX++;

						return worker;

					} catch (Throwable thw) {
						log(StringConvertUtil.exToString(thw));

						// Errors that are not Exceptions are rethrown as Exception carrying only their
						// text; the full trace is only logged.
						if (thw instanceof Exception) {
							throw (Exception) thw;
						} else {
							throw new Exception(thw.toString());
						}
					}

				}
			}

			if (log.isDebugEnabled()) {
				log.debug("INTO Wait.");
			}

			// 10秒待って再ループする

			synchronized (LOCK_OF_GET) {
				// Waits up to 10 s, or less when recycle() notifies, then retries from the pool.
				LOCK_OF_GET.wait(10000);
			}

		}
	}

	/**
	 * バッファのサイズを返す
	 * 
	 * @return サイズ
	 */
	public int getSize() {
		return CAPACITY;
	}

	/**
	 * リサイズ
	 * 
	 * @param size
	 *            新規キャパシティ
	 */
	public void reSize(int size) {
		CAPACITY = size;
		STACK_OF_BUFFERED_OBJECT.reSize(CAPACITY);

		synchronized (LOCK_OF_GET) {
			LOCK_OF_GET.notifyAll();
		}
	}

	/**
	 * 使い終わったオブジェクトをプールに戻す
	 * 
	 * @param src
	 *            TCP
	 */
	public void recycle(Recycleable src) {
		if (log.isDebugEnabled()) {
			log.debug(src.getName() + " size:" + this.STACK_OF_BUFFERED_OBJECT.size() + "  capa " + CAPACITY);
		}

		// An object already pooled is not added twice.
		if (this.STACK_OF_BUFFERED_OBJECT.contains(src)) {
			if (log.isDebugEnabled()) {
				log.debug(src.getName() + " is already in pool");
			}
			return;
		}

		if (STACK_OF_BUFFERED_OBJECT.push(src)) {
			if (log.isDebugEnabled()) {
				log.debug(src.getName() + " is recycled");
			}
			synchronized (LOCK_OF_GET) {
				LOCK_OF_GET.notify();
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("No Room for " + src.getName());
			}
			// With no room the object is ended instead of pooled.
			src.setEnd();
		}

	}

	/**
	 * 不要になったTCPをぶっ壊すとき
	 * 
	 * @param src
	 *            TCP
	 */
	public void destroy(Recycleable src) {

		if (log.isDebugEnabled()) {
			log.debug(src.getName() + " is remove");
		}
		// Frees a creation slot so getRecycleable() can build a new object.
		synchronized (this) {
			CREATE_LEVEL--;
		}
		STACK_OF_BUFFERED_OBJECT.remove(src);
	}
}
