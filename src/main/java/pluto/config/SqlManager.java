/*
 * Loads named SQL from an XML file on the first request and caches it for the life of the process.
 * Each query is stored under the key "group.query", and the list keeps duplicates in document
 * order. getMultiQuery returns the whole list, and getQuery returns its first entry.
 */
package pluto.config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SQL 관리자. 설정 sql.file (기본 conf/sql.xml) 의 XML 에서
 * &lt;group name="..."&gt;&lt;query name="..."&gt;SQL&lt;/query&gt;&lt;/group&gt; 을 읽는다.
 * 같은 이름의 query 가 여럿이면 getMultiQuery 가 순서대로 모두 돌려주고 getQuery 는 첫 번째를 돌려준다.
 */
public class SqlManager {
	private static final Logger log = LoggerFactory.getLogger(SqlManager.class);

	private static Map<String, List<String>> QUERY_MAP = null;

	/**
	 * Synchronization makes concurrent first callers parse the file only once. Later edits to the
	 * file are not seen.
	 */
	private static synchronized Map<String, List<String>> getQueryMap() {
		if (QUERY_MAP == null) {
			String file = eMsSystem.getProperty("sql.file", "conf/sql.xml");
			Map<String, List<String>> map = new HashMap<String, List<String>>();
			try {
				Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)).getDocumentElement();
				NodeList groups = root.getElementsByTagName("group");
				for (int i = 0; i < groups.getLength(); i++) {
					Element group = (Element) groups.item(i);
					NodeList queries = group.getElementsByTagName("query");
					for (int j = 0; j < queries.getLength(); j++) {
						Element query = (Element) queries.item(j);
						// For example, group COMMON_UPDATE with query X is stored as
						// "COMMON_UPDATE.X". Text is trimmed, and a repeated key appends to the
						// list.
						String key = group.getAttribute("name") + "." + query.getAttribute("name");
						map.computeIfAbsent(key, k -> new ArrayList<String>()).add(query.getTextContent().trim());
					}
				}
			} catch (Exception e) {
				// A parse failure leaves QUERY_MAP null, so the next call tries to load the file
				// again.
				throw new IllegalStateException("cannot load sql file " + file, e);
			}
			QUERY_MAP = map;
		}
		return QUERY_MAP;
	}

	public static List getMultiQuery(String group, String key) {
		List<String> list = getQueryMap().get(group + "." + key);
		if (list == null) {
			log.warn("query not found : {}.{}", group, key);
			// An unknown key is logged and yields a new empty list, which makes getQuery return
			// null.
			return new ArrayList<String>();
		}
		// This is the cached list itself, so any change a caller makes to it affects later
		// lookups.
		return list;
	}

	public static String getQuery(String group, String key) {
		List list = getMultiQuery(group, key);
		return list.isEmpty() ? null : (String) list.get(0);
	}
}
