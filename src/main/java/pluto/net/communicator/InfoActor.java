package pluto.net.communicator;

import pluto.io.TelnetOutputStream;

/**
 * info 포트 요청을 처리하는 actor.
 */
public interface InfoActor {
	void execute(InfoBeans arg) throws Exception;

	void execute(InfoBeans arg, TelnetOutputStream out) throws Exception;
}
