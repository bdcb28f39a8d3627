/*
 * Checks that ZipFileManager round-trips a spool file through a zip, whether the zip is read from
 * disk or fetched over HTTP. It also checks whether the original or the zip is removed, and the
 * error raised for a non-zip input. One temporary directory holds every file and is emptied at the
 * end, so later steps reuse the zip and the b.spool written by earlier ones.
 */
package pluto.compress;

import static org.junit.Assert.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ZipFileManagerTest {
	@Test
	public void zipAndUnzipFromFileAndHttpGiveTheSameBytes() throws Exception {
		File dir = Files.createTempDirectory("zip").toFile();
		// The text is repeated 100 times and mixes Korean with ASCII, so the compared bytes
		// include multibyte UTF-8 sequences across many lines.
		byte[] data = "line1\n한글 line2\n".repeat(100).getBytes("UTF-8");
		Files.write(new File(dir, "a.spool").toPath(), data);

		// The true flag keeps the source, so a.spool is still there to be compared and reused
		// below.
		String zip = ZipFileManager.makeZip(dir.getPath(), "a.spool", true);
		assertEquals(dir.getPath() + "/a.spool.zip", zip);
		assertTrue(new File(dir, "a.spool").exists());
		// When given a target name, unZip writes under that name and returns it.
		assertEquals("b.spool", ZipFileManager.unZip(zip, dir.getPath(), "b.spool", true));
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "b.spool").toPath()));

		byte[] zipBytes = Files.readAllBytes(new File(zip).toPath());
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/s/a.spool.zip", ex -> {
			ex.sendResponseHeaders(200, zipBytes.length);
			ex.getResponseBody().write(zipBytes);
			ex.close();
		});
		http.start();
		File out = new File(dir, "out");
		out.mkdir();
		try {
			String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/s/a.spool.zip";
			// Without a target name, the file is written under the zip entry's own name, which is
			// returned.
			assertEquals("a.spool", ZipFileManager.unZip(url, out.getPath(), false));
		} finally {
			http.stop(0);
		}
		assertArrayEquals(data, Files.readAllBytes(new File(out, "a.spool").toPath()));

		// without keeping: the original goes after zipping, the zip after unzipping
		ZipFileManager.makeZip(dir.getPath(), "b.spool", false);
		assertFalse(new File(dir, "b.spool").exists());
		ZipFileManager.unZip(dir.getPath() + "/b.spool.zip", out.getPath(), false);
		assertFalse(new File(dir, "b.spool.zip").exists());
		assertArrayEquals(data, Files.readAllBytes(new File(out, "b.spool").toPath()));

		try {
			// A plain text file is passed as the zip, and the exception message is expected to
			// begin with a space.
			ZipFileManager.unZip(dir.getPath() + "/a.spool", out.getPath(), true);
			fail();
		} catch (Exception e) {
			assertEquals(" Not a zip file", e.getMessage());
		}
		for (File f : out.listFiles()) f.delete();
		out.delete();
		for (File f : dir.listFiles()) f.delete();
		dir.delete();
	}
}
