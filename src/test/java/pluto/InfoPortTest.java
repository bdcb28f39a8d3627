/*
 * Exercises the daemon's info port, which answers a request line of &-separated key=value pairs by
 * searching hourly send logs between START and END. Matching lines are streamed back under
 * "[FILE]" group headers and end with a RESULT line. Each test writes log files to a temp
 * directory, starts the port on a free socket, queries it over a fresh connection and then closes
 * it. The second test checks that stopping at the line limit leaves no child process running.
 */
package pluto;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/** SendLogFindActor over the daemon's info port. */
public class InfoPortTest {
	static List<String> ask(int port, String request) throws Exception {
		List<String> lines = new ArrayList<String>();
		try (Socket s = new Socket("127.0.0.1", port)) {
			// The request is one newline-terminated line; reading continues until the server
			// closes the connection.
			s.getOutputStream().write((request + "\n").getBytes("UTF-8"));
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			for (String l; (l = in.readLine()) != null;) lines.add(l);
		}
		return lines;
	}

	@Test
	public void searchesSendLogsInTheRangeAndNarrowsByTheSecondWord() throws Exception {
		File dir = Files.createTempDirectory("sendlog").toFile();
		// Three hourly logs, the first holding a non-matching line (0202) that must not be
		// returned.
		Files.write(new File(dir, "send_2025010123.log").toPath(), "SMS|0101|OK\nSMS|0202|OK\n".getBytes());
		Files.write(new File(dir, "send_2025010200.log").toPath(), "LMS|0101|FAIL\n".getBytes());
		Files.write(new File(dir, "send_2025010201.log").toPath(), "SMS|0101|OK it's\n".getBytes());
		Properties p = new Properties();
		String[] kv = { "os.str", "linux", "grep.dir", dir.getPath(), "log.dir", dir.getPath(), "log.head", "send_",
				"log.tail", ".log", "add.file.cnt", "2", "max.commu.line", "1000", "max.exe.cnt", "5" };
		for (int i = 0; i < kv.length; i += 2) p.setProperty(kv[i], kv[i + 1]);
		// Port 0 picks a free port; the returned ServerSocket is closed in finally.
		ServerSocket server = Daemon.startInfoPort(p, 0);
		int port = server.getLocalPort();
		try {
			// The range from hour 22 to 01 next day covers all three files.
			List<String> all = ask(port, "USER_ID=t&SRH_WORD=0101&START=2025010122&END=2025010201");
			assertTrue(all.toString(), all.containsAll(List.of("SMS|0101|OK", "LMS|0101|FAIL", "SMS|0101|OK it's",
					"***** [FILE]send_2025010123.log send_2025010200.log *****", "***** [FILE]send_2025010201.log *****")));
			assertFalse(all.contains("SMS|0202|OK"));
			assertEquals("RESULT=[act]complate", all.get(all.size() - 1));

			// SRH_WORD2 filters the lines that match SRH_WORD, leaving only the FAIL line.
			List<String> narrowed = ask(port, "USER_ID=t&SRH_WORD=0101&SRH_WORD2=FAIL&START=2025010122&END=2025010201");
			assertTrue(narrowed.contains("LMS|0101|FAIL"));
			assertFalse(narrowed.contains("SMS|0101|OK"));

			// A word with a single quote must still match, so it has to survive being put into the
			// search script.
			List<String> quoted = ask(port, "SRH_WORD=it's&START=2025010201&END=2025010201");
			assertTrue(quoted.toString(), quoted.contains("SMS|0101|OK it's"));

			// A reversed range finds no file, and the message echoes the range as given; the
			// RESULT line is the second line here.
			assertEquals("RESULT=[act]log_file not found:2025010201~2025010122",
					ask(port, "SRH_WORD=0101&START=2025010201&END=2025010122").get(1));
			// Unparsable dates give an error result instead of a search.
			assertTrue(ask(port, "SRH_WORD=0101&START=x&END=y").get(1).startsWith("RESULT=[error]"));
		} finally {
			server.close();
		}
		// Only the three logs are left, so the scripts written to grep.dir, which is the same
		// directory, are deleted after each request.
		assertEquals(3, dir.list().length); // the scripts are gone
		for (File f : dir.listFiles()) f.delete();
		dir.delete();
	}

	@Test
	public void aSearchCutAtTheLineLimitLeavesNoScriptRunning() throws Exception {
		File dir = Files.createTempDirectory("sendlog").toFile();
		Files.write(new File(dir, "send_2025010100.log").toPath(), "SMS|0101|OK\n".repeat(50000).getBytes());
		Properties p = new Properties();
		String[] kv = { "os.str", "linux", "grep.dir", dir.getPath(), "log.dir", dir.getPath(), "log.head", "send_",
				"log.tail", ".log", "add.file.cnt", "2", "max.commu.line", "10", "max.exe.cnt", "5" };
		for (int i = 0; i < kv.length; i += 2) p.setProperty(kv[i], kv[i + 1]);
		ServerSocket server = Daemon.startInfoPort(p, 0);
		try {
			List<String> cut = ask(server.getLocalPort(), "SRH_WORD=0101&START=2025010100&END=2025010100");
			assertEquals("RESULT=[act]over max line=>[max:10] over send_cnt", cut.get(cut.size() - 1));
		} finally {
			server.close();
		}
		// Waits up to 2 s for child processes to exit, so the cut search leaves none behind.
		for (int i = 0; i < 40 && ProcessHandle.current().children().count() > 0; i++) Thread.sleep(50);
		assertEquals(0, ProcessHandle.current().children().count());
		for (File f : dir.listFiles()) f.delete();
		dir.delete();
	}
}
