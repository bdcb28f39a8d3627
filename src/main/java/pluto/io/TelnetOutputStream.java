package pluto.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import pluto.lang.eMsLocale;

/**
 * 접속한 단말에 줄 단위로 쓰는 스트림. write 는 eMsLocale.CHAR_SET 으로 쓰고, writeln 은 CRLF 를 쓰고 flush 한다.
 */
public class TelnetOutputStream extends FilterOutputStream {
	public TelnetOutputStream(OutputStream out) {
		super(out);
	}

	public void write(String s) throws IOException {
		out.write(s.getBytes(eMsLocale.CHAR_SET));
	}

	public void writeln() throws IOException {
		out.write('\r');
		out.write('\n');
		out.flush();
	}
}
