package pluto.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * 파일 또는 URL (http://...) 로 가리키는 자료. getStream() 으로 내용을 읽는다.
 */
public class FileElement {
	private final String location;

	private FileElement(String location) {
		this.location = location;
	}

	public static FileElement getFileElement(String url) throws Exception {
		return new FileElement(url);
	}

	public InputStream getStream() throws Exception {
		return location.indexOf("://") > 0 ? new URL(location).openStream() : new FileInputStream(location);
	}

	/**
	 * baseDir 아래 sub 디렉토리가 없으면 만들고 그 경로 (끝에 / 없음) 를 돌려준다.
	 */
	public static String CheckSubDirectory(String baseDir, String sub) throws Exception {
		String dir = baseDir + "/" + sub;
		File f = new File(dir);
		if (!f.mkdirs() && !f.isDirectory()) {
			throw new Exception("can not make directory " + dir);
		}
		return dir;
	}
}
