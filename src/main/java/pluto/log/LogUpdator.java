package pluto.log;

import pluto.db.eMsConnection;

/**
 * 로그를 읽어 DB 를 갱신하는 모듈.
 */
public interface LogUpdator {
	void init_connection(eMsConnection conn) throws Exception;

	void clear_connection();

	void ensureDBConnection() throws Exception;

	void setEnd() throws Exception;

	void setStart() throws Exception;
}
