package pluto.io;

import java.io.FileOutputStream;
import java.io.IOException;

import pluto.lang.eMsLocale;

/**
 * 문자열을 한 줄씩 (eMsLocale.CHAR_SET, 줄 끝 \n) 파일에 쓴다. append 가 false 면 새로 쓴다.
 */
public class eMsSizeIndexedOutputStream extends FileOutputStream {
	public eMsSizeIndexedOutputStream(String file, boolean append) throws IOException {
		super(file, append);
	}

	public void writeString(String s) throws IOException {
		write(s.concat("\n").getBytes(eMsLocale.CHAR_SET));
		flush();
	}
}
