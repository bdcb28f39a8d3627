package jupiter.mass.actor;

import java.util.Iterator;

import pluto.config.eMsSystem;
import pluto.util.recycle.Bufferable;
import pluto.util.recycle.BufferedObjectPool;
import venus.spool.common.basic.SpoolInfo;

/**
 * 한 post 의 발송 Actor 들과 그들이 꺼내 쓰는 버퍼.
 * Actor 의 클래스는 채널마다 설정 actor.class.&lt;CHANNEL_TYPE&gt; (SMS, LMS, MMS, KA, PUSH) 이 준다.
 */
public class CommunicationActorPool extends BufferedObjectPool {
	private final String POST_ID;
	private final String CHANNEL_TYPE;
	private final SpoolInfo SPOOL_INFO;

	public CommunicationActorPool(String postId, String channelType, SpoolInfo spoolInfo) {
		super(1000L, postId + "_" + channelType + "_ActorPool");
		this.POST_ID = postId;
		this.CHANNEL_TYPE = channelType;
		this.SPOOL_INFO = spoolInfo;
	}

	@Override
	protected Bufferable create(int level, int index) throws Exception {
		AbstractSingleRcptCommunicationActor actor = (AbstractSingleRcptCommunicationActor) Class
				.forName(eMsSystem.getProperty("actor.class." + CHANNEL_TYPE).trim()).getDeclaredConstructor().newInstance();
		actor.setName(POST_ID + "_" + CHANNEL_TYPE + "_" + index);
		actor.INNER_BUFFERED_BIN = this;
		actor.SPOOL_INFO = SPOOL_INFO;
		return actor;
	}

	@Override
	protected void flush() throws Exception {
	}

	/** 버퍼가 비었고 꺼낸 것을 처리 중인 Actor 가 없으면 true: push 한 것이 모두 처리되었다. */
	public boolean isAllSent() {
		if (getBufferSize() > 0) return false;
		synchronized (WORKER_LIST) {
			for (Iterator it = WORKER_LIST.iterator(); it.hasNext();) {
				if (((AbstractSingleRcptCommunicationActor) it.next()).isWorking()) return false;
			}
		}
		return true;
	}
}
