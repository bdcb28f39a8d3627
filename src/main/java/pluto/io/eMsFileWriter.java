package pluto.io;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import pluto.lang.eMsLocale;

/**
 * eMsLocale.CHAR_SET 으로 쓰는 버퍼 파일 writer. append 가 false 면 (1 인자 생성자도) 새로 쓴다.
 */
public class eMsFileWriter extends BufferedWriter {
	public eMsFileWriter(String file) throws IOException {
		this(file, false);
	}

	public eMsFileWriter(String file, boolean append) throws IOException {
		super(new OutputStreamWriter(new FileOutputStream(file, append), eMsLocale.CHAR_SET));
	}
}
