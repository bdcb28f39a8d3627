/*
 * Carries what ConnectionPool needs to open a connection (driver class, URL, user, password, init
 * query) and derives the key its idle connections are filed under. Setters are public; getters are
 * package-private, so only pluto.db code reads the values.
 */
package pluto.db;

/**
 * 접속할 데이터베이스 정보.
 */
public class ConnectInfo {
	private String DRIVER = null;
	private String DB_URL = null;
	private String DB_UID = null;
	private String DB_PASS = null;
	private String DB_INIT_QUERY = null;
	private String DB_BASE_CHARSET = null;
	private String DB_OUT_CHARSET = null;
	private String DB_IN_CHARSET = null;

	public ConnectInfo() {
	}

	public void setDRIVER(String driver) { this.DRIVER = driver; }
	public void setDB_URL(String url) { this.DB_URL = url; }
	public void setDB_UID(String uid) { this.DB_UID = uid; }
	public void setDB_PASS(String pass) { this.DB_PASS = pass; }
	public void setDB_INIT_QUERY(String query) { this.DB_INIT_QUERY = query; }
	public void setDB_BASE_CHARSET(String charset) { this.DB_BASE_CHARSET = charset; }
	public void setDB_OUT_CHARSET(String charset) { this.DB_OUT_CHARSET = charset; }
	public void setDB_IN_CHARSET(String charset) { this.DB_IN_CHARSET = charset; }

	/**
	 * Read by ConnectionPool.getConnection when it has to open a new connection.
	 */
	String getDRIVER() { return DRIVER; }
	String getDB_URL() { return DB_URL; }
	String getDB_UID() { return DB_UID; }
	String getDB_PASS() { return DB_PASS; }
	String getDB_INIT_QUERY() { return DB_INIT_QUERY; }

	/** 같은 URL 과 사용자의 접속은 한 풀을 쓴다. */
	String getKey() {
		// Example: URL "jdbc:x" and user "app" give "jdbc:x|app". Driver, password and init query
		// are not in the key, so infos differing only in those share one idle list.
		return DB_URL + "|" + DB_UID;
	}
}
