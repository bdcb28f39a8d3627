package venus.spool.common.basic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import pluto.io.FileElement;
import pluto.lang.eMsLocale;
import venus.spool.common.task.SpoolControlTask;

/**
 * post id 별 SpoolInfo 보관소. 파일에 쓴 SpoolInfo 는 데몬을 다시 띄운 뒤에도 getSpoolInfo 가 그 파일에서 읽는다.
 */
public class SpoolInfoManager {
	private static final Map<String, SpoolInfo> SPOOL_INFO = new ConcurrentHashMap<String, SpoolInfo>();

	/** 보관하고 getSpoolInfoPath 의 파일에 쓴다. */
	public static void registSpoolInfo(SpoolInfo info) throws Exception {
		putSpoolInfo(info, true);
	}

	/** 보관한다. store 가 true 면 getSpoolInfoPath 의 파일에도 쓴다. */
	public static void putSpoolInfo(SpoolInfo info, boolean store) throws Exception {
		SPOOL_INFO.put(info.ID, info);
		if (!store) return;
		FileElement.CheckSubDirectory(SpoolControlTask.SPOOL_WORKING_DIRECTORY, "info");
		try (Writer out = new OutputStreamWriter(new FileOutputStream(info.getSpoolInfoPath()), eMsLocale.CHAR_SET)) {
			info.toProperties().store(out, null);
		}
	}

	/** 보관된 것, 없으면 파일에 쓰인 것, 둘 다 없으면 null. */
	public static SpoolInfo getSpoolInfo(String postId) throws Exception {
		SpoolInfo info = SPOOL_INFO.get(postId);
		File file = new File(SpoolInfo.infoPath(postId));
		if (info == null && file.isFile()) {
			Properties prop = new Properties();
			try (Reader in = new InputStreamReader(new FileInputStream(file), eMsLocale.CHAR_SET)) {
				prop.load(in);
			}
			info = SpoolInfo.fromProperties(prop);
			SPOOL_INFO.put(postId, info);
		}
		return info;
	}
}
